/*
 * Bridges the reader's notification-enable callback into the manager's channel, so code suspended
 * on that channel receives the reader and its error code.
 */
package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.launch

/**
 * OnEnableNotificationCompleteListener.
 * Forwards the result to readerEnableNotificationCompleteChannel.
 */
class EnableNotificationCompleteListener(private val manager: AcsReaderManager):
        BluetoothReader.OnEnableNotificationCompleteListener {

    override fun onEnableNotificationComplete(bluetoothReader: BluetoothReader, errorCode: Int) {
        // The callback is not a suspend function, so the suspending send needs its own coroutine.
        launch {
            manager.readerEnableNotificationCompleteChannel.send(Pair(bluetoothReader, errorCode))
        }

    }
}
