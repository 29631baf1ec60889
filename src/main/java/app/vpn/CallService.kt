/*
 * Turns a callback-style service call into a suspending one: caller gets a callback bound to
 * expectedOperationId, and the coroutine resumes with the first matching result, or with a failure
 * if caller throws.
 */
package app.vpn

import io.telnerio.app.service.IResultInterface
import io.telnerio.app.service.ServiceOperationResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun callService(
    expectedOperationId: String,
    failureErrorCode: String,
    caller: (IResultInterface) -> Unit,
): ServiceOperationResult = suspendCancellableCoroutine { continuation ->
    val completed = AtomicBoolean(false)
    val callback = ServiceResultCallback(expectedOperationId, completed, continuation)
    try {
        caller(callback)
    } catch (e: Throwable) {
        // A throw reports failureErrorCode with zero run time, unless the callback has already
        // claimed the shared flag and resumed.
        if (completed.compareAndSet(false, true) && continuation.isActive) {
            continuation.resume(
                ServiceOperationResult(
                    expectedOperationId,
                    false,
                    0L,
                    failureErrorCode,
                ),
            )
        }
    }
}
