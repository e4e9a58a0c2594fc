/*
 * Keeps terminal info for the main screen in LiveData and creates an ACS reader tied to the
 * application. Terminal info is fetched from the repository on a CommonPool coroutine when the
 * view model is built and on each refreshTerminalInfo call.
 */
package dice.ccddroidble.ui.main

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.MutableLiveData

import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.card.acs.AcsReader
import dice.ccddroidble.data.TerminalInfo
import dice.ccddroidble.repository.TerminalInfoRepository

import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch

import org.jetbrains.anko.AnkoLogger

class MainViewModel(application: Application) : AndroidViewModel(application), AnkoLogger {

    val ccdDroidBleApplication by lazy {
        getApplication<CcdDroidBleApplication>()
    }

    val terminalInfo: MutableLiveData<TerminalInfo> = MutableLiveData()

    /**
     * Lazy, so the reader is built only on first access.
     */
    val acsReader by lazy { AcsReader(ccdDroidBleApplication) }

    init {
        refreshTerminalInfo()
    }

    fun refreshTerminalInfo() {
        launch(CommonPool) {
            // postValue is needed because this runs off the main thread.
            terminalInfo.postValue(TerminalInfoRepository.get())
        }
    }


}
