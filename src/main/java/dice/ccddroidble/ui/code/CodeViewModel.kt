/*
 * Backs a four-character unlock screen. validCode rechecks the entered code whenever the code or
 * the stored password changes. Each check sets the application's unlocked and admin flags and
 * restarts a fifteen-second inactivity timer. The password loads once in the background at
 * creation, and noParameters fires when no terminal record exists.
 */
package dice.ccddroidble.ui.code

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MediatorLiveData
import android.arch.lifecycle.MutableLiveData

import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.repository.TerminalInfoRepository
import dice.ccddroidble.utility.SingleLiveEvent

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.delay
import kotlinx.coroutines.experimental.launch

class CodeViewModel(application: Application) : AndroidViewModel(application) {

    private var timeoutJob: Job? = null

    val code = MutableLiveData<String>()
    val wrongCode = MutableLiveData<Boolean>().apply { value = false }
    private val motDePasse = MutableLiveData<String>()
    val validCode = MediatorLiveData<Boolean>().apply {
        addSource(code) { value = checkCode(code.value) }
        // Rechecks the current code once the password arrives, because the background load may
        // finish after typing has started.
        addSource(motDePasse) { value = checkCode(code.value) }
    }

    val noParameters = SingleLiveEvent<Void>()
    val timeout = SingleLiveEvent<Void>()

    init {
        launch(CommonPool) {
            val terminalInfo = TerminalInfoRepository.get()
            if (terminalInfo == null)
                noParameters.postCall()
            motDePasse.postValue(terminalInfo?.motDePasse)
        }
    }

    /**
     * A code that is not exactly four characters leaves both flags false and posts no error, while
     * a four-character mismatch posts wrongCode. Example: 0820 sets both flags, and the stored
     * password sets only unlocked.
     */
    internal fun checkCode(code: String?) : Boolean {
        resetTimeout()
        val app = getApplication<CcdDroidBleApplication>()
        app.unlocked = false
        app.adminPassword = false

        // The built-in default code also unlocks admin mode
        if (code?.length == 4) {
            if (code == defaultCode) {
                app.unlocked = true
                app.adminPassword = true
            } else if (motDePasse.value != null && code == motDePasse.value)
                app.unlocked = motDePasse.value != null && code == motDePasse.value
            else
                wrongCode.postValue(true)
        }

        return app.unlocked
    }

    private fun resetTimeout() {
        timeoutJob?.cancel()
        timeoutJob = null
        // The previous job is cancelled first, so only the most recent check's timer can post
        // timeout.
        timeoutJob = launch(CommonPool) {
            delay(15000)
            timeout.postCall()
        }
    }

    companion object {
        private const val defaultCode = "0820"
    }
}
