package app.vpn

internal suspend fun stopVpnOperation(controller: VpnManager, tag: String, lastStableState: VpnState, stableRunTime: Long): VpnOperationResult {
    val aidlResult = VpnServiceClient.stopVpn(tag)
    if (aidlResult.success) {
        return VpnOperationResult(tag, "stop", "stopped", true, null, 0L)
    }
    // On failure the state the stop falls back to, lowercased, is reported with its run time. An
    // empty error code becomes VPN_STOP_FAILED.
    return VpnOperationResult(tag, "stop", lastStableState.name.lowercase(), false, if (aidlResult.errorCode.isNotEmpty()) aidlResult.errorCode else "VPN_STOP_FAILED", stableRunTime)
}
