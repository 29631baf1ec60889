package app.vpn

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * gen is a generation read earlier. Any start since then bumps the counter, and this stop is then
 * skipped.
 */
internal suspend fun delayedStopTask(gen: kotlin.Long) {
    // The short wait lets a quick restart bump the generation before the check below.
    delay(50L)
    VpnController.mutex.withLock {
        // Only act if no newer start happened and the VPN is still stopped
        if (VpnController.generation.value.get() == gen && VpnController.vpnState.state.value == VpnState.STOPPED) {
            withContext(Dispatchers.Main) {
                VpnController.stopVpn()
            }
        }
    }
}
