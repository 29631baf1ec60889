package app.vpn

import app.result.StartResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/**
 * A new start: VpnManager.awaitStart runs it under its generation.
 */
data class StartRequest(
    val opId: String,
    val generation: Long,
    val job: Job,
    val deferred: CompletableDeferred<VpnOperationResult>,
    val handled: AtomicBoolean,
) : StartResult()
