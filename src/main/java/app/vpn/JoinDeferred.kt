/*
 * Start outcome that hands the caller the result of a start already in progress.
 */
package app.vpn

import kotlinx.coroutines.CompletableDeferred
import app.result.StartResult

internal data class JoinDeferred(
    val deferred: CompletableDeferred<VpnOperationResult>,
) : StartResult() {
    override fun toString(): String = "Join(deferred=$deferred)"
}
