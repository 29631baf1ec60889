package app.vpn

import kotlinx.coroutines.CompletableDeferred
import result.StartResult

/**
 * Wraps a start already in flight; every joiner awaits the same deferred.
 */
internal data class JoinDeferred(
    val deferred: CompletableDeferred<StatusResult>,
) : StartResult() {
    override fun toString(): String = "Join(deferred=$deferred)"
}
