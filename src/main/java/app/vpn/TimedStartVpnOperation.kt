/*
 * The whole start, including the service call, is bounded by controller.timeoutMillis; on expiry
 * withTimeout throws.
 */
package app.vpn

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeout

internal suspend fun timedStartVpnOperation(controller: VpnManager, tag: String, started: Ref.BooleanRef): VpnOperationResult = withTimeout(controller.timeoutMillis) {
    startVpnOperation(controller, tag, started)
}
