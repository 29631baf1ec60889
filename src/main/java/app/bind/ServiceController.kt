/*
 * Runs one background job that binds to the service and publishes the latest interface/error pair
 * in state. start() and stop() toggle that job, and each resets state to null, so waiters only see
 * results from the current binding.
 */
package app.bind

import android.content.Intent

import io.telnerio.app.service.IRemoteInterface

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import kotlinx.coroutines.Dispatchers

class ServiceController(
    val intent: Intent,
    internal val onError: (Throwable) -> Unit,
    private val callbackHolder: (String) -> Unit
) : CoroutineScope {
    private var job: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val isActive = AtomicBoolean(false)

    // Latest connection result; null until the bound service reports back
    val _state = MutableStateFlow<Pair<IRemoteInterface?, String?>?>(null)
    val state: StateFlow<Pair<IRemoteInterface?, String?>?> = _state

    fun start() {
        // Only the false-to-true transition launches, so a repeated start while running does
        // nothing.
        if (isActive.compareAndSet(false, true)) {
            job?.cancel()
            job = null
            _state.value = null
            // Runs in the supervisor scope, so if this job fails the scope stays usable for later
            // starts.
            job = launch { ServiceFlowCollector(this@ServiceController)(this) }
        }
    }

    fun stop() {
        if (isActive.compareAndSet(true, false)) {
            job?.cancel()
            job = null
            _state.value = null
        }
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext
}
