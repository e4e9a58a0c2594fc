/*
 * Handles a timeout tick while waiting for a response APDU by logging a warning only; result is
 * not touched, so it keeps its prior value.
 */
package dice.ccddroidble.card.acs

import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class TransmitApduTimeoutClause(
        private val manager: AcsReaderManager,
        private val timeout: ReceiveChannel<Unit>,
        private val result: Ref.ObjectRef<ByteArray?>): (Unit) -> Unit {
    override fun invoke(tick: Unit) {
        manager.warn("Timeout haveCard waiting")
    }
}
