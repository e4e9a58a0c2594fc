/*
 * Turns the reader's ATR callback into a channel message. A null ATR counts as failure and only
 * logs a warning with the error text. A present ATR is logged in hex and sets the manager's card
 * status to powered.
 */
package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.info
import org.jetbrains.anko.warn

/**
 * OnAtrAvailableListener
 *
 * Logs the ATR and forwards it to readerAtrAvailableChannel.
 */
class AtrAvailableListener(private val manager: AcsReaderManager): BluetoothReader.OnAtrAvailableListener {

    override fun onAtrAvailable(bluetoothReader: BluetoothReader, atr: ByteArray?, errorCode: Int) {
        if (atr == null) {

            manager.warn("Atr error "+manager.getErrorString(errorCode))
        } else {

            manager.info("atr : "+manager.toHexString(atr))
            manager.cardStatus = BluetoothReader.CARD_STATUS_POWERED

        }
        // Sent on failure too, so the receiver gets the null ATR and the error code.
        launch {
            manager.readerAtrAvailableChannel.send(Triple(bluetoothReader,atr,errorCode))
        }
    }
}
