/*
 * Exercises TileService against the VPN state: after onStartListening the tile's state follows the
 * VPN, a click toggles the VPN, and leaving the tile tells Dart to stop unless a newer start came.
 * The first test destroys the activity, so its click has to bring up the background engine.
 */
package app.vpn

import android.os.Looper
import android.service.quicksettings.Tile
import example.Host
import io.telnerio.app.TileService
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 5 and 7: the tile follows the VPN and toggles it, bringing up the background engine. */
@RunWith(RobolectricTestRunner::class)
class TileTest {
    private val host = Host()
    private val tileController = Robolectric.buildService(TileService::class.java).create()
    /**
     * The tile is read from the service afresh on each access.
     */
    private val tile: Tile get() = tileController.get().qsTile

    @After
    fun close() {
        tileController.get().cancel()
        host.close()
    }

    @Test
    fun clickWithoutUiEngineStartsThroughTheBackgroundEngineAndTheTileFollows() {
        // With the activity destroyed, the start cannot go through the activity's engine and must
        // use the background engine.
        host.activity.pause().stop().destroy()
        tile.state = Tile.STATE_UNAVAILABLE // a new tile is inactive: wait for the one the state sync shows
        tileController.get().onStartListening()
        Host.idleUntil { tile.state == Tile.STATE_INACTIVE }

        tileController.get().onClick()
        Host.idleUntil { tile.state == Tile.STATE_ACTIVE }
        val engine = VpnController.backupEngine
        assertNotNull(engine?.plugins?.get(io.telnerio.app.plugins.TilePlugin::class.java))
        // The background engine runs the _service Dart entrypoint and has TilePlugin registered.
        assertEquals("_service", engine!!.dartExecutor.entrypoint?.dartEntrypointFunctionName)
        assertEquals(1, host.dartCalled("start"))

        tileController.get().onClick()
        Host.idleUntil { tile.state == Tile.STATE_INACTIVE }
        // The second click finds the VPN running, goes through dispatchState, and leads to exactly
        // one stop in Dart.
        assertEquals(1, host.dartCalled("stop"))
        assertEquals(VpnState.STOPPED, VpnController.vpnState.state.value)
    }

    @Test
    fun leavingTheTileTellsDartToStopUnlessAStartCame() {
        tileController.get().onStartListening()
        tileController.get().onStopListening()
        // Leaving the tile with no start in between makes delayedStopTask call Dart's stop.
        Host.idleUntil { host.dartCalled("stop") == 1 }

        host.options = null // Dart's start fails, so only the newer generation holds the stop back
        tileController.get().onStartListening()
        tileController.get().onStopListening()
        // The click comes after onStopListening read the generation, so the pending stop sees a
        // newer one.
        tileController.get().onClick()
        Host.idleUntil { host.dartCalled("getVpnOptions") == 1 }
        // The sleep and the idle give the delayed stop time to run; the stop count staying at 1
        // shows that it was held back.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(VpnState.STOPPED, VpnController.vpnState.state.value)
        assertEquals(1, host.dartCalled("stop"))
    }
}
