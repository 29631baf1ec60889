package app.vpn

import kotlinx.coroutines.withTimeout

/**
 * withTimeout bounds the whole stop, including the service call; lastStableState and
 * stableRunTime only go into a failure result.
 */
internal suspend fun timedStopVpnOperation(controller: VpnManager, tag: String, lastStableState: VpnState, stableRunTime: Long): VpnOperationResult = withTimeout(controller.timeoutMillis) {
    stopVpnOperation(controller, tag, lastStableState, stableRunTime)
}
