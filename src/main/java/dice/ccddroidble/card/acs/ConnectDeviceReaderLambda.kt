package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref

internal class ConnectDeviceReaderLambda(private val manager: AcsReaderManager,
                                         private val timeout: ReceiveChannel<Unit>,
                                         private val result: Ref.BooleanRef) : (BluetoothReader?) -> Unit {
    override fun invoke(reader: BluetoothReader?) {
        // A null reader is stored too, but only a reader found counts as success.
        manager.mBluetoothReader = reader
        result.element = reader != null
    }
}
