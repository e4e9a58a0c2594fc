/*
 * Reacts to the result of enabling notifications on a reader. A success code triggers
 * authentication with the manager's default master key; any other code is only logged.
 */
package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class AuthenticateResultLambda(private val manager: AcsReaderManager,
                                        private val timeout: ReceiveChannel<Unit>,
                                        private val result: Ref.BooleanRef) : (Pair<BluetoothReader?, Int>) -> Unit {
    override fun invoke(notification: Pair<BluetoothReader?, Int>) {
        val (reader, error) = notification
        if (error == BluetoothReader.ERROR_SUCCESS) {
            // Notifications are enabled: authenticate with the default master key
            reader?.authenticate(manager.default1255MasterKey.toByteArray())
            // This is set even when reader is null, so true means notifications were enabled, not
            // that authenticate was sent.
            result.element = true
        }
        else {
            manager.warn("Error while authenticate : ${manager.getErrorString(error)}")
        }
    }
}
