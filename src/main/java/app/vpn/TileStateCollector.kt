/*
 * Syncs the controller clock, then collects VPN states into the tile's handler, suspending while
 * collecting.
 */
package app.vpn

import io.telnerio.app.TileService

internal suspend fun TileService.tileStateCollector() {
    VpnController.syncClock()
    VpnController.vpnState.state.collect(tileStateHandler(this))
}
