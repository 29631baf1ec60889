/*
 * Callback that resumes a suspended caller with the first result for one operation id; the
 * completed flag, shared with callService, lets only one resume happen.
 */
package app.vpn

import io.telnerio.app.service.IResultInterface
import io.telnerio.app.service.ServiceOperationResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class ServiceResultCallback(
    private val expectedOperationId: String,
    private val completed: AtomicBoolean,
    private val continuation: CancellableContinuation<ServiceOperationResult>,
) : IResultInterface.Stub() {
    override fun onResult(operationId: String?, success: Boolean, runTime: Long, errorCode: String?) {
        // Results for other operations are ignored, so the coroutine keeps waiting for its own.
        if (operationId != expectedOperationId) return
        if (!completed.compareAndSet(false, true)) return
        if (continuation.isActive) {
            continuation.resume(ServiceOperationResult(operationId ?: expectedOperationId, success, runTime, errorCode ?: ""))
        }
    }
}
