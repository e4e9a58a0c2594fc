package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class TransmitApduResponseClause(
        private val manager: AcsReaderManager,
        private val timeout: ReceiveChannel<Unit>,
        private val result: Ref.ObjectRef<ByteArray?>): (Triple<BluetoothReader, ByteArray?, Int>) -> Unit {
    override fun invoke(response: Triple<BluetoothReader, ByteArray?, Int>) {
        val (_, apdu: ByteArray?, errcode: Int) = response
        // Only a success code stores the response; otherwise result keeps its prior value and
        // the error is logged.
        if (errcode == BluetoothReader.ERROR_SUCCESS) {
            result.element = apdu
        } else
            manager.warn("Error readerResponseApduAvailableChannel : ${manager.getErrorString(errcode)}")
    }

}
