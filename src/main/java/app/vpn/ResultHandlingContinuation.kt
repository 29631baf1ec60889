package app.vpn

import io.telnerio.app.service.ServiceOperationResult
import kotlinx.coroutines.withTimeout

internal suspend fun VpnManager.resultHandlingContinuation() {
    // Failures are ignored
    runCatching {
        // A timeout or a non-ServiceOperationResult reply is swallowed by runCatching.
        val result = withTimeout(timeoutMillis) {
            randomIdContinuation()
        } as ServiceOperationResult
    }
}
