package dice.ccddroidble.card.acs

import kotlinx.coroutines.experimental.channels.ReceiveChannel
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.warn

internal class AuthenticateTimeoutLambda(private val manager: AcsReaderManager,
                                         private val timeout2: ReceiveChannel<Unit>,
                                         private val result: Ref.BooleanRef) : (Unit) -> Unit {
    /**
     * Only logs the missed authenticate result. Neither result nor timeout2 is touched.
     */
    override fun invoke(p1: Unit) {
        manager.warn("Timeout authenticate result")
    }
}
