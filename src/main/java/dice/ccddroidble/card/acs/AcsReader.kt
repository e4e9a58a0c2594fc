package dice.ccddroidble.card.acs

import android.arch.lifecycle.MutableLiveData
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.support.annotation.StringRes
import dice.ccddroidble.CcdDroidBleApplication
import dice.ccddroidble.R
import dice.ccddroidble.card.InfosVigik
import dice.ccddroidble.repository.CarteRepository
import dice.ccddroidble.repository.TerminalInfoRepository
import dice.ccddroidble.repository.preferences.AppPreferences
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.channels.Channel
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withTimeoutOrNull
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.warn
import splitties.systemservices.getSystemService
import java.util.Date

/**
 * The ACR1255U-J1 Bluetooth reader as the main screen uses it: find it, read a badge, load a badge.
 * Each job runs off the main thread and reports through the LiveData below (posted).
 *
 * Badge layout (MIFARE Classic 1K; every sector is opened with the terminal's key B, loaded in key
 * slot 0):
 * - serial number: the UID, bytes 0-3 of block 0, in hex ("04A1B2C3");
 * - each Sector of a signature goes to MIFARE sector `number`: its `data` (hex) fills blocks
 *   number*4, number*4+1, ... 16 bytes a block;
 * - validity start date: bytes 0-3 of block 4 (sector 1), seconds since 1970, big-endian;
 * - usage counter: bytes 4-5 of block 4, big-endian; FF FF means the badge holds none (null).
 */
class AcsReader(application: CcdDroidBleApplication) : AnkoLogger {

    class ReaderError(@StringRes val errorId: Int?, val errorMessage: String?,
                      @StringRes val errorTitleId: Int = R.string.acrbt_error_title)

    private val manager = AcsReaderManager(application, this)

    val scanInProgress = MutableLiveData<Boolean>()
    val readCardInProgress = MutableLiveData<Boolean>()
    val loadCardInProgress = MutableLiveData<Boolean>()
    val dialogMessageId = MutableLiveData<Int>()
    val infosVigik = MutableLiveData<InfosVigik>()
    val loadCardSuccess = MutableLiveData<Boolean>()
    val error = MutableLiveData<ReaderError>()

    /**
     * Set by showError, so that the error of a failed step is not replaced by the job's own.
     */
    @Volatile
    private var errorShown = false

    fun showError(@StringRes errorId: Int) {
        errorShown = true
        error.postValue(ReaderError(errorId, null))
    }

    fun showError(errorMessage: String) {
        errorShown = true
        error.postValue(ReaderError(null, errorMessage))
    }

    fun clearError() = error.postValue(null)

    fun clearInfoVigik() = infosVigik.postValue(null)

    /**
     * BLE scan for SCAN_TIME ms; the first reader found is kept in AppPreferences.
     */
    fun startScan() = launch(CommonPool) {
        errorShown = false
        val scanner = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.bluetoothLeScanner
                ?: return@launch showError(R.string.acrbt_error_not_enable)
        scanInProgress.postValue(true)
        val found = Channel<BluetoothDevice>(Channel.CONFLATED)
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                if (result.device.name?.startsWith(READER_NAME) == true) found.offer(result.device)
            }
        }
        scanner.startScan(callback)
        val device = withTimeoutOrNull(SCAN_TIME) { found.receive() }
        scanner.stopScan(callback)
        if (device == null) {
            showError(R.string.acrbt_error_scan)
        } else {
            AppPreferences.readerName = device.name
            AppPreferences.readerAddress = device.address
        }
        scanInProgress.postValue(false)
    }

    fun readCard() = job(readCardInProgress) { read(it) }

    fun loadCard() = job(loadCardInProgress) { load(it) }

    /**
     * Connects, reads the badge's serial number and hands it to work; polling is stopped and the
     * reader disconnected at the end, success or not.
     */
    private fun job(inProgress: MutableLiveData<Boolean>, work: suspend (serialNumber: String) -> Unit?) = launch(CommonPool) {
        errorShown = false
        step(R.string.acrbt_connecting)
        inProgress.postValue(true)
        try {
            serialNumber()?.let { work(it) }
        } catch (e: Throwable) {
            warn("reader job", e)
            showError(e.localizedMessage ?: e.toString())
        } finally {
            manager.stopPooling()
            manager.disconnectDevice()
            inProgress.postValue(false)
        }
    }

    private suspend fun serialNumber(): String? {
        val keyB = TerminalInfoRepository.get()?.keyB ?: return fail(R.string.acrbt_error_no_terminal)
        if (!manager.connectDevice()) return fail(R.string.acrbt_error_unable_to_connect)
        step(R.string.acrbt_authenticating)
        if (!manager.isEnabledAndAuthenticated()) return fail(R.string.acrbt_error_authentication)
        step(R.string.acrbt_waiting_card)
        if (!manager.startPolling() || !manager.haveCard()) return fail(R.string.acrbt_error_no_card)
        step(R.string.acrbt_reading)
        if (!manager.loadAthenticationKey(0, hex(keyB))) return fail(R.string.acrbt_error_card)
        val block = readBlock(0) ?: return null
        return manager.toHexString(block.copyOf(4)).replace(" ", "")
    }

    private suspend fun read(serialNumber: String): Unit? {
        val block = readBlock(4) ?: return null
        val seconds = (0..3).fold(0L) { value, i -> value shl 8 or (block[i].toLong() and 0xFF) }
        val counter = (block[4].toInt() and 0xFF) shl 8 or (block[5].toInt() and 0xFF)
        return infosVigik.postValue(InfosVigik(Date(seconds * 1000), serialNumber, if (counter == 0xFFFF) null else counter))
    }

    private suspend fun load(serialNumber: String): Unit? {
        val signature = CarteRepository.getSignature(serialNumber, Date())
                ?: return fail(R.string.acrbt_error_no_signature)
        step(R.string.acrbt_writing)
        for (sector in signature.sectors) {
            if (!manager.authenticate((sector.number * 4).toByte(), true, 0)) return fail(R.string.acrbt_error_card)
            for ((i, data) in hex(sector.data).asList().chunked(16).withIndex())
                if (!manager.writeBinaryBlock((sector.number * 4 + i).toByte(), data.toByteArray()))
                    return fail(R.string.acrbt_error_card)
        }
        return loadCardSuccess.postValue(true)
    }

    private suspend fun readBlock(block: Int): ByteArray? =
            (if (manager.authenticate(block.toByte(), true, 0)) manager.readBinaryBlock(block.toByte()) else null)
                    ?: fail(R.string.acrbt_error_card)

    private fun step(@StringRes messageId: Int) = dialogMessageId.postValue(messageId)

    private fun fail(@StringRes errorId: Int): Nothing? {
        if (!errorShown) showError(errorId)
        return null
    }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    companion object {
        private const val READER_NAME = "ACR1255U-J1"
        private const val SCAN_TIME = 10000L
    }
}
