/*
 * Calls a named action on the remote interface and suspends the caller until the action's callback
 * object finishes it, or until the call itself throws. In that second case, the error is rethrown
 * to the caller.
 */
package app.vpn

import io.telnerio.app.plugins.Plugin
import io.telnerio.app.service.IRemoteInterface

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

class ActionInvoker(
    private val remoteInterface: IRemoteInterface,
    private val action: String,
    private val params: ArrayList<*>,
    private val plugin: Plugin
) {
    suspend operator fun invoke() {
        suspendCancellableCoroutine<Unit> { continuation ->
            // Shared with the callback so the continuation is resumed only once
            val resumed = AtomicBoolean(false)
            val result = ActionCallback(params, resumed, continuation, plugin)
            try {
                remoteInterface.invokeAction(action, result)
            } catch (e: Throwable) {
                // Skips resuming if the callback has already resumed or the coroutine was
                // cancelled, since a second resume would throw.
                if (resumed.compareAndSet(false, true) && continuation.isActive) {
                    continuation.resumeWithException(e)
                }
            }
        }
    }
}
