package app.vpn

internal suspend fun VpnController.dispatchState() {
    // Acts only on STARTING or RUNNING; STOPPING and STOPPED need nothing.
    when (vpnState.state.value) {
        VpnState.STARTING -> onStart()
        VpnState.STOPPING -> Unit
        VpnState.RUNNING -> stopVpn()
        VpnState.STOPPED -> Unit
    }
}
