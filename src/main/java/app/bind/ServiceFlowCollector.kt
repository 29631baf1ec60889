package app.bind

import io.telnerio.app.service.IRemoteInterface

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.retryWhen

class ServiceFlowCollector(private val controller: ServiceController) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any failure, including exhausted retries or an unset app, ends this job without
        // propagating: waiting callers get its message, and a later start() binds again.
        runCatching {
            val application = AppHelper.app!!
            val intent = controller.intent
            val connectionFlow = callbackFlow<Pair<IRemoteInterface?, String?>> {
                ServiceBinder(application, intent)(this)
            }
            val retryConnection = RetryCondition()
            val androidConnection = connectionFlow.retryWhen { cause, attempt ->
                retryConnection(this, cause, attempt)
            }
            // Each connection result becomes the controller's state for waiting callers.
            androidConnection.collect { controller._state.value = it }
        }.onFailure {
            if (it !is CancellationException) {
                controller.stop()
                controller._state.value = null to it.message
                controller.onError(it)
            }
        }
    }
}
