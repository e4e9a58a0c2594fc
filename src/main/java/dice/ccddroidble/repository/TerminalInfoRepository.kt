/*
 * Loads the terminal's info from the first host in a list that answers, caches it in the database,
 * and serves the cached copy through get. Each attempt writes the shared Api.host before calling,
 * so afterwards it points at the host that answered or the last one tried.
 */
package dice.ccddroidble.repository

import com.github.kittinunf.result.Result
import dice.ccddroidble.data.TerminalInfo
import dice.ccddroidble.repository.db.DatabaseCreator
import dice.ccddroidble.repository.remote.Api
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.warn

object TerminalInfoRepository : AnkoLogger {

    private val terminalDao = DatabaseCreator.database.terminalInfoDao()

    // Tries each host in turn; the error is only reported for the last one
    fun load(hosts: List<String>, imei: String): Pair<TerminalInfo?, String?> {
        hosts.forEachIndexed { i, host ->
            Api.host = host
            try {
                val (request, _, result) = Api.GetTerminalInfo(imei, true)
                when (result) {
                    is Result.Success -> {
                        terminalDao.insertOrUpdate(result.value)
                        return Pair(result.value, null)
                    }
                    is Result.Failure -> {
                        warn("api GetTerminalInfo error ${request.url} $request", result.error)
                        // Failures on earlier hosts are only logged, and the loop moves on to the
                        // next host.
                        if (i == hosts.size - 1) return Pair(null, result.error.localizedMessage)
                    }
                    else -> {
                        return Pair(null, null)
                    }
                }
            } catch (e: Throwable) {
                warn("api GetTerminalInfo exception", e)
                if (i == hosts.size - 1) return Pair(null, e.localizedMessage)
            }
        }
        // Reached only for an empty host list, since the last host returns from inside the loop in
        // every branch.
        return Pair(null, "Serveurs injoingnables")
    }

    fun get(): TerminalInfo? = terminalDao.get()
}
