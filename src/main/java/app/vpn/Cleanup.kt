package app.vpn

import kotlinx.coroutines.withTimeout

internal suspend fun VpnManager.cleanup() {
    // Failures are ignored
    runCatching {
        // A timeout is swallowed by runCatching.
        withTimeout(timeoutMillis) {
            stopVpnWithNewId()
        }
    }
}
