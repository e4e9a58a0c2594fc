package dice.ccddroidble.card.acs

import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class AuthenticateTimeoutLambda(private val manager: AcsReaderManager,
                                         private val timeout: ReceiveChannel<Unit>,
                                         private val result: Ref.BooleanRef) : (Unit) -> Unit {
    /**
     * Only logs the missed authenticate result. Neither result nor timeout is touched.
     */
    override fun invoke(tick: Unit) {
        manager.warn("Timeout authenticate result")
    }
}
