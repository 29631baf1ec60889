package app.vpn

import android.service.quicksettings.Tile
import io.telnerio.app.TileService
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each VPN state on the tile: active when running, inactive when stopped, unavailable while
 * starting or stopping.
 */
internal fun tileStateHandler(tileService: TileService) = FlowCollector<VpnState> { state ->
    val tile = tileService.qsTile ?: return@FlowCollector
    tile.state = when (state) {
        VpnState.RUNNING -> Tile.STATE_ACTIVE
        VpnState.STOPPED -> Tile.STATE_INACTIVE
        VpnState.STARTING, VpnState.STOPPING -> Tile.STATE_UNAVAILABLE
    }
    tile.updateTile()
}
