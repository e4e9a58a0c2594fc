/*
 * Handles a timeout tick while waiting for a card by only logging a warning; the shared result
 * flag and timeout channel are left untouched.
 */
package dice.ccddroidble.card.acs

import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class HaveCardTimeoutLambda(private val manager: AcsReaderManager,
                                     private val timeout: ReceiveChannel<Unit>,
                                     private val result: Ref.BooleanRef) : (Unit) -> Unit {
    override fun invoke(tick: Unit) {
        manager.warn(
            "Timeout haveCard waiting"
        )
    }
}
