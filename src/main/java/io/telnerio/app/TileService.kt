package io.telnerio.app

import app.bind.AppHelper
import app.vpn.VpnController
import app.vpn.initEngineTask
import app.vpn.delayedStopTask
import app.vpn.VpnState
import app.vpn.startTask
import app.vpn.dispatchState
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

    /**
     * Once the tile is out of sight, Dart is told to stop if the VPN stays stopped and no start came.
     */
    override fun onStopListening() {
        collector?.cancel()
        collector = null
        val generation = VpnController.generation.value.get()
        AppHelper.launch { delayedStopTask(generation) }
        super.onStopListening()
    }

    /**
     * From stopped, the engine comes up first so that Dart hears the start; otherwise the state decides.
     */
    override fun onClick() {
        launch {
            if (VpnController.vpnState.state.value == VpnState.STOPPED) {
                initEngineTask()
                startTask()
            } else {
                VpnController.dispatchState()
            }
        }
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }
}
