/*
 * Checks a (reader, error code) pair of the kind the authentication listener sends, and records
 * success in the shared boolean reference. A failure only logs the error text and leaves the flag
 * as it was.
 */
package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import org.jetbrains.anko.warn

class EnabledAuthenticatedSelectHandler(private val manager: AcsReaderManager,
                                        private val timeout: ReceiveChannel<*>,
                                        private val result: Ref.BooleanRef){

    suspend operator fun invoke(authentication : Pair<BluetoothReader,Int>){
        val errorCode = authentication.second
        when (errorCode) {

            // Only this branch writes the flag, and nothing here resets it to false, so the caller
            // must supply it already false.
            BluetoothReader.ERROR_SUCCESS -> {

                //this device is Authenticated
                result.element = true

            }
            else -> manager.warn("Error while aut "+manager.getErrorString(errorCode))

        }
    }
}
