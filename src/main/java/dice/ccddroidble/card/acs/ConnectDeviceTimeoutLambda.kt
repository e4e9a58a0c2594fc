/*
 * Handles a timeout tick while waiting for reader detection by only logging a warning through the
 * manager; the shared result flag stays as it was.
 */
package dice.ccddroidble.card.acs

import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class ConnectDeviceTimeoutLambda(private val manager: AcsReaderManager,
                                          private val timeout: ReceiveChannel<Unit>,
                                          private val result: Ref.BooleanRef) : (Unit) -> Unit {
    override fun invoke(tick: Unit) {
        manager.warn("Timeout readerDetectionChannel")
    }
}
