package app.vpn

import kotlinx.coroutines.withTimeout

/**
 * The timeout is controller.timeoutMillis, not the timeoutMillis parameter, which only goes into a
 * failure result.
 */
internal suspend fun delayedStopVpnCoroutine(controller: VpnManager, tag: String, mode: VpnState, timeoutMillis: Long): VpnOperationResult = withTimeout(controller.timeoutMillis) {
                            stopVpnCoroutine2(controller, tag, mode, timeoutMillis)
                        }
