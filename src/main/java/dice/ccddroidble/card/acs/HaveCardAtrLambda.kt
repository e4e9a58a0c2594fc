/*
 * Checks the error code of an ATR notification to decide whether a card is present; success sets
 * the shared result flag to true.
 */
package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class HaveCardAtrLambda(private val manager: AcsReaderManager,
                                 private val timeout: ReceiveChannel<Unit>,
                                 private val result: Ref.BooleanRef) : (Triple<BluetoothReader, ByteArray, Int>) -> Unit {
    override fun invoke(atr: Triple<BluetoothReader, ByteArray, Int>) {
        // Only the error code matters here; the reader and the ATR bytes are discarded.
        val (_, _, error) = atr
        // Any code but success is logged and leaves result unchanged.
        if (error == BluetoothReader.ERROR_SUCCESS) {
            result.element = true
        }
        else {
            manager.warn("Error readerAtrAvailableChannel : ${manager.getErrorString(error)}")
        }
    }
}
