/*
 * Suspends until the Flutter side answers getVpnOptions, resuming through OptionsResultCallback
 * with the shared done flag.
 */
package app.vpn

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine

class VpnOptionsFetch(private val bridge: MethodChannel, private val done: AtomicBoolean) {
    suspend fun fetch(): Any? = suspendCancellableCoroutine { cont ->
        bridge.invokeMethod("getVpnOptions", null, OptionsResultCallback(done, cont))
    }
}
