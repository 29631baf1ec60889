package io.telnerio.app

import app.vpn.VpnController
import app.vpn.VpnState
import app.vpn.startTask
import app.vpn.stateDispatchContinuation
import app.vpn.tileStateCollector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The quick-settings tile: it shows the VPN's state while listening, and a click starts or stops it.
 */
class TileService : android.service.quicksettings.TileService(), CoroutineScope by MainScope() {
    private var collector: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        collector?.cancel()
        collector = launch { tileStateCollector() }
    }

    override fun onStopListening() {
        collector?.cancel()
        collector = null
        super.onStopListening()
    }

    override fun onClick() {
        launch {
            if (VpnController.vpnState._state.value == VpnState.STOPPED) startTask() else VpnController.stateDispatchContinuation()
        }
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
