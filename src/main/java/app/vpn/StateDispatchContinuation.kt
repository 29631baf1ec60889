package app.vpn

internal suspend fun VpnManager.stateDispatchContinuation() {
    // Acts only on STARTING or STARTED; STOPPING and STOPPED need nothing.
    when (vpnState.stateFlow.value) {
        VpnState.STARTING -> onStart()
        VpnState.STOPPING -> Unit
        VpnState.STARTED -> stopVpn()
        VpnState.STOPPED -> Unit
    }
}
