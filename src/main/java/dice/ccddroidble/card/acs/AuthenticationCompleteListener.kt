package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.launch

// =================================================================================================

// =================================================================================================

/**
 *  inner class that does not have access to the AcsReaderManager this class.
 *  Instead it has to remember it through its own constructor
 */

class AuthenticationCompleteListener (private val manager: AcsReaderManager )
    : BluetoothReader.OnAuthenticationCompleteListener {


    /**
     * Success and failure are both forwarded, so the receiver decides by the error code. Send runs
     * in its own coroutine.
     */
    override fun onAuthenticationComplete(bluetoothReader: BluetoothReader, errorCode: Int) {
        launch {
            manager.readerAuthenticationCompleteChannel.send(Pair(bluetoothReader,errorCode))
        }

    }
}
