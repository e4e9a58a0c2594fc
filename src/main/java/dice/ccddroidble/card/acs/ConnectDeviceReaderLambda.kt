package dice.ccddroidble.card.acs

import com.acs.bluetooth.BluetoothReader
import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref

internal class ConnectDeviceReaderLambda(private val manager: AcsReaderManager,
                                         private val timeout: ReceiveChannel<Unit>,
                                         private val result: Ref.BooleanRef) : (BluetoothReader?) -> Unit {
    override fun invoke(p1: BluetoothReader?) {
        // A null reader is still stored and still counts as success, because result is set
        // unconditionally.
        manager.mBluetoothReader = p1
        result.element = true
    }
}
