/*
 * Fetches a card by serial number from the remote Api, saves it with its signatures and sectors in
 * Room, and reads back one day's signature with its sectors. Callers get a pair of value and error
 * message instead of an exception.
 */
package dice.ccddroidble.repository

import com.github.kittinunf.result.Result
import dice.ccddroidble.data.Carte
import dice.ccddroidble.data.Signature
import dice.ccddroidble.repository.db.DatabaseCreator
import dice.ccddroidble.repository.remote.Api
import dice.ccddroidble.utility.Converters
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.warn
import java.util.Date

object CarteRepository : AnkoLogger {

    private val carteDao = DatabaseCreator.database.carteDao()

    /**
     * On success the card is saved first, then returned with a null message. On a failed result or
     * any thrown exception, it returns null with the error's message.
     */
    fun upload(serialNumber: String): Pair<Carte?, String?> =
        try {
            val (request, _, result) = Api.GetCarteInfo(serialNumber)
            when (result) {
                is Result.Success -> {
                    insert(result.value)
                    Pair(result.value, null)
                }
                is Result.Failure -> {
                    warn("api GetCarteInfo error ${request.url} $request", result.error)
                    Pair(null, result.error.localizedMessage)
                }
                else -> {
                    Pair(null, null)
                }
            }
        } catch (e: Throwable) {
            warn("api GetCarteInfo exception", e)
            Pair(null, e.localizedMessage)
        }

    /**
     * Child rows take the card's serial number, and sectors also take their signature's date, so
     * getSignature can find them by the same key pair.
     */
    private fun insert(carte: Carte) {
        carteDao.insertOrUpdateCarte(carte)
        carte.signatures.forEach { signature ->
            signature.serialNumber = carte.serialNumber
            signature.sectors.forEach {
                it.serialNumber = carte.serialNumber
                it.date = signature.date
            }
            carteDao.insertOrUpdateSignature(signature)
            carteDao.insertOrUpdateSectors(signature.sectors)
        }
    }

    fun getSignature(serialNumber: String, date: Date): Signature? {
        // Signatures are keyed by the day, so the time of day is dropped
        val dateKey = Converters().dateToTimestamp(Date(date.year, date.month, date.date))!!
        val signature = carteDao.getSignature(serialNumber, dateKey)
        // Sectors are only looked up when a signature row exists.
        signature?.apply { sectors = carteDao.getSectors(serialNumber, dateKey)!! }
        return signature
    }

    fun clear() {
        carteDao.clear()
    }
}
