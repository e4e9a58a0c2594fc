/*
 * Logs each response APDU from the reader callback as hex, then forwards reader, APDU and error
 * code as a Triple to the manager's channel.
 */
package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.info

internal class ApduResponseListener(private val manager: AcsReaderManager): BluetoothReader.OnResponseApduAvailableListener {
    override fun onResponseApduAvailable(bluetoothReader: BluetoothReader?, apdu: ByteArray?, errorCode: Int) {
        manager.info("apdu response : ${manager.toHexString(apdu)}")
        // send can suspend, so it runs in a new coroutine instead of the callback.
        launch {
            manager.readerResponseApduAvailableChannel.send(Triple(bluetoothReader!!, apdu, errorCode))
        }
    }
}
