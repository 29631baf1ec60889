package app.vpn

import io.telnerio.app.TileService

internal suspend fun TileService.tileStateCollector() {
    // Runs first, because collecting a StateFlow never returns normally.
    VpnManager.syncClock()
    VpnManager.vpnState.stateFlow.collect(tileStateHandler(this))
}
