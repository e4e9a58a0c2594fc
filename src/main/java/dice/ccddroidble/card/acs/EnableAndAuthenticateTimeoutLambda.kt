/*
 * Handles a timeout tick while waiting for notifications to be enabled before authentication. It
 * only logs a warning through the manager and leaves the shared result flag as it was.
 */
package dice.ccddroidble.card.acs

import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class EnableAndAuthenticateTimeoutLambda(private val manager: AcsReaderManager,
                                                  private val timeout: ReceiveChannel<Unit>,
                                                  private val result: Ref.BooleanRef) : (Unit) -> Unit {
    override fun invoke(tick: Unit) {
        manager.warn(
            "Timeout EnableNotificationComplete waiting"
        )
    }
}
