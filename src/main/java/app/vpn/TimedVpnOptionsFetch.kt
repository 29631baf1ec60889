/*
 * Runs a VpnOptionsFetch under a 10-second limit, turning a timeout or any thrown error into null.
 */
package app.vpn

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.withTimeoutOrNull

class TimedVpnOptionsFetch(private val bridge: MethodChannel) {
    // Returns null on timeout or on any failure
    suspend fun fetch(): Any? {
        // A fresh flag for each call, handed down to the result callback.
        val done = AtomicBoolean(false)
        return try {
            withTimeoutOrNull(10_000) { VpnOptionsFetch(bridge, done).fetch() }
        } catch (_: Throwable) { null }
    }
}
