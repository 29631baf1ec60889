/*
 * Holds one launched operation's id, generation, job and result, the prior stable state, and an
 * optional start operation to cancel.
 */
package app.vpn

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

data class Launch(
    val opId: String,
    val generation: Long,
    val job: Job,
    val deferred: CompletableDeferred<VpnState?>,
    val lastStableState: VpnState,
    val stableRunTime: Long,
    val startDefToCancel: CompletableDeferred<VpnState?>?,
    val startOpIdToCancel: String?,
    val startJobToCancel: Job?
)
