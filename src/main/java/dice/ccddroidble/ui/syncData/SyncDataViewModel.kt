/*
 * Runs a device sync on a background coroutine and reports its state through four LiveData fields.
 * syncData fetches terminal info for the device identifier and stores the returned URLs. It then
 * uploads each listed card in turn, posting progress before each one, and finishes by posting
 * either a new-version URL or completion. Any failure clears progress and posts an error message.
 * The two clear methods reset the error or the version prompt and post completion. Every update
 * uses postValue, so it can be sent from the worker thread.
 */
package dice.ccddroidble.ui.syncData

import android.annotation.SuppressLint
import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData
import android.os.Build
import android.support.annotation.StringRes
import android.text.format.DateFormat
import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.R
import dice.ccddroidble.repository.CarteRepository
import dice.ccddroidble.repository.TerminalInfoRepository
import dice.ccddroidble.repository.preferences.AppPreferences
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch
import splitties.systemservices.telephonyManager
import java.util.Calendar

class SyncDataViewModel(application: Application) : AndroidViewModel(application) {

    private val ccdDroidBleApplication: CcdDroidBleApplication by lazy { getApplication<CcdDroidBleApplication>() }

    val syncProgressInfo = MutableLiveData<SyncProgressInfo?>()

    val syncError = MutableLiveData<String?>()

    val syncHaveNewVersion = MutableLiveData<String?>()

    val syncDone = MutableLiveData<Void?>()

    @SuppressLint("HardwareIds")
    fun syncData(hosts: List<String>) {
        launch(CommonPool) {
            syncSetProgress(R.string.sync_get_informations, 0, 0)

            try {
                // On API 26 and above the identifier comes from stored preferences, below that
                // from the telephony manager. If it is null, the !! below throws, and the
                // Throwable catch posts that as an error.
                val imei = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    AppPreferences.imei
                else
                    telephonyManager.deviceId?.toString()

                // A non-null terminalInfo wins even if error is also set. With neither present,
                // the unknown-terminal message is posted.
                val (terminalInfo, error) = TerminalInfoRepository.load(hosts, imei!!)
                if (terminalInfo != null) {
                    @Suppress("SENSELESS_COMPARISON")
                    AppPreferences.url1 =
                            if (terminalInfo.url1 == null || terminalInfo.url1.isBlank()) "http://sync-host.example/" else terminalInfo.url1
                    @Suppress("SENSELESS_COMPARISON")
                    AppPreferences.url2 =
                            if (terminalInfo.url2 == null || terminalInfo.url2.isBlank()) "http://sync-host.example/" else terminalInfo.url2

                    CarteRepository.clear()
                    for ((i, cardNumber) in terminalInfo.cartes.withIndex()) {
                        // The step is the zero-based index, so the third of five cards shows step
                        // 2 of total 5.
                        syncSetProgress(R.string.sync_get_sign, i, terminalInfo.cartes.size)

                        val (carte, cerror) = CarteRepository.upload(cardNumber)
                        if (carte != null) {
                            // last() throws on an empty signature list, which ends in the
                            // Throwable catch. Each card overwrites lastSign, so after the loop it
                            // holds the final card's date.
                            val date = carte.signatures.last().date
                            val calendar = Calendar.getInstance()
                            calendar.time = date
                            AppPreferences.lastSign = DateFormat.format("d MMMM yyyy", calendar).toString()
                        } else if (cerror != null) {
                            // One failing card stops the whole sync, so lastUpdate and the result
                            // are never posted. Cards uploaded before it are not undone.
                            syncSetError(cerror)
                            return@launch
                        } else {
                            syncSetError(R.string.sync_host_unknown_card)
                            return@launch
                        }
                    }

                    // This is reached only after every card uploaded, or right away when the card
                    // list is empty.
                    AppPreferences.lastUpdate = DateFormat.format("d MMMM yyyy HH:mm:ss", Calendar.getInstance()).toString()
                    // Any string difference counts as a new version. The URL posted is the one
                    // stored above, so a blank url1 gives the fallback host.
                    if (terminalInfo.versionApp != ccdDroidBleApplication.resources.getString(R.string.app_version)) {
                        // Progress is cleared in both branches before the result is posted.
                        syncProgressInfo.postValue(null)
                        syncHaveNewVersion.postValue(AppPreferences.url1)
                    }
                    else {
                        syncProgressInfo.postValue(null)
                        syncDone.postValue(null)
                    }
                } else if (error != null) {
                    syncSetError(error)
                    return@launch
                } else {
                    syncSetError(R.string.sync_host_unknown_terminal)
                    return@launch
                }
            }
            catch (ex: SecurityException) {
                syncProgressInfo.postValue(null)
                syncError.postValue(ex.message)
            }
            catch (ex: Throwable) {
                syncProgressInfo.postValue(null)
                syncError.postValue(ex.localizedMessage)
            }
        }
    }

    private fun syncSetProgress(@StringRes messageId: Int, step: Int, totalStep: Int) {
        // Each new progress step also clears any earlier error.
        syncError.postValue(null)
        syncProgressInfo.postValue(SyncProgressInfo(messageId, step, totalStep))
    }

    private fun syncSetError(errorMessage: String) {
        syncProgressInfo.postValue(null)
        syncError.postValue(errorMessage)
    }

    private fun syncSetError(@StringRes errorMessageId: Int) {
        syncProgressInfo.postValue(null)
        syncError.postValue(ccdDroidBleApplication.resources.getString(errorMessageId))
    }

    /**
     * Both clear methods also post to syncDone, so completion observers fire after an error or a
     * version prompt too.
     */
    fun syncClearError() {
        syncError.postValue(null)
        syncDone.postValue(null)
    }

    fun syncClearHaveNewVersion() {
        syncHaveNewVersion.postValue(null)
        syncDone.postValue(null)
    }
}
