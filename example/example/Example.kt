/*
 * Drives the app through Host under Robolectric in one test, the way its users and Android do. It
 * makes calls on the service and app channels as Dart would, triggers service starts, screen
 * broadcasts and low memory, and clicks the quick settings tile, printing each answer through
 * show. Host carries the app's state and Dart's recorded calls from one step to the next, so the
 * order matters: later steps rely on earlier stops, on the event listener being set, and on the
 * options map restored after the null case. The finally block closes Host even when a step throws
 * or an idleUntil times out.
 */
package example

import android.app.Notification
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.service.quicksettings.Tile
import app.vpn.VpnController
import bind.ResultCodec
import io.telnerio.app.TileService
import io.telnerio.app.plugins.AppPlugin
import io.telnerio.app.plugins.ServicePlugin
import io.telnerio.app.plugins.TilePlugin
import io.telnerio.app.core.Core
import io.telnerio.app.service.CommonService
import io.telnerio.app.service.State
import kotlinx.coroutines.cancel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its users do, under Robolectric, and prints what each job returned.
 * Run it with `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Set as the first step of run; notification and every other step read it, so none may run
     * before that.
     */
    private lateinit var host: Host

    private fun show(job: String, answer: Any?) = println("$job -> $answer")

    /**
     * Any state outside the three mapped constants gives null from the map lookup.
     */
    private fun tileState(tile: TileService) =
        mapOf(Tile.STATE_ACTIVE to "active", Tile.STATE_INACTIVE to "inactive", Tile.STATE_UNAVAILABLE to "unavailable")[tile.qsTile.state]

    /**
     * Null until ServiceMain has put a notification in the foreground.
     */
    private fun notification() = shadowOf(host.serviceController.get()).lastForegroundNotification?.extras

    @Test
    fun run() {
        // Dart answers getVpnOptions with this map.
        host = Host(options = mapOf("enable" to true))
        try {
            show("start (options ${host.options})", host.call("service", "startVpn"))
            // Shows what a start answers when the previous start already succeeded.
            show("start again", host.call("service", "startVpn"))
            show("stop", host.call("service", "stopVpn"))
            // A cancel arrives while nothing is running.
            show("cancel while stopped", host.call("service", "cancel"))
            host.options = null
            show("start, Dart gives no options", host.call("service", "startVpn"))
            host.options = mapOf("enable" to true)

            show("launch the service", host.call("service", "launchService"))
            // nextStartedService takes the start intent that launchService asked Android for.
            show("Android starts", shadowOf(host.app).nextStartedService.component?.className)
            // Runs onStartCommand, which loads the notification module; the notification appears
            // later, so the next steps wait for it.
            host.serviceController.startCommand(0, 1)
            host.call("service", "updateNotification", mapOf("title" to "Protected", "content" to "since now"))
            // Runs the main looper until the new title shows, failing after the 20 second default.
            Host.idleUntil { notification()?.getString(Notification.EXTRA_TITLE) == "Protected" }
            show("notification shows", notification()?.let { "${it.getString(Notification.EXTRA_TITLE)} / ${it.getString(Notification.EXTRA_TEXT)}" })

            // ServiceMain.emit sends each core event to this listener and also to the action
            // registered for the event's key.
            show("set the event listener", host.call("service", "setEventListener", true))
            show("register the action 'state'", host.call("service", "registerAction", "state"))
            val started = host.call("service", "startVpn")
            show("start", started)
            // A single core event reaches Dart once through the event listener and once through
            // the 'state' action.
            Host.idleUntil { host.dartCalled("onEvent") == 1 && host.dartCalled("invokeAction") == 1 }
            host.dartCalls.filter { it.method == "onEvent" || it.method == "invokeAction" }
                .forEach { show("core event to Dart's ${it.method}", it.arguments) }
            show("run time from Dart", host.call("service", "getRunTime"))
            show("run time in the service", State.getRunTime())
            // The reply is discarded; the effect is read straight from State.
            show("set enabled", host.call("service", "setEnabled", true).let { "enabled=${State.enabled}" })
            show("set crash reporting", host.call("service", "setCrashlytics", true).let { "crashlytics=${State.crashlytics}" })
            show("action 'ping'", host.call("service", "invokeAction", "ping"))
            // 65536 / 5 = 13107 repeats give 131070 ASCII chars, so 131070 bytes, split into two
            // chunks of 65536 and 65534; equality checks that they were joined back in order.
            val long = "0123456789".repeat(ResultCodec.CHUNK_SIZE / 5)
            show("action of ${long.length} chars (${ResultCodec.decodeChunks(long).size} chunks)",
                host.call("service", "invokeAction", long).value.let { if (it == long) "came back whole" else it })
            // decodeChunks of an empty string yields no chunks.
            show("empty action", host.call("service", "invokeAction", ""))
            show("clear the event listener", host.call("service", "setEventListener", false))
            show("stop", host.call("service", "stopVpn"))

            // Registers a blue drawable as this package's icon in the shadow package manager.
            shadowOf(host.app.packageManager).setApplicationIcon(host.app.packageName, ColorDrawable(Color.BLUE))
            show("icon of ${host.app.packageName}", host.call("app", "getAppIcon", host.app.packageName))
            show("icon of an unknown package", host.call("app", "getAppIcon", "no.such.app"))

            // map casts the reply value and throws if it is not a map.
            show("start", host.call("service", "startVpn").map["state"])
            // Drains started intents until one for CommonService appears, skipping others.
            val commonStart = host.startedService(CommonService::class.java)
            show("the app starts", commonStart.component?.shortClassName)
            // The service is built from the exact intent the app sent.
            val common = Robolectric.buildService(CommonService::class.java, commonStart).create().get()
            show("its notification", shadowOf(common).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE))
            // Host waits for a SCREEN_OFF receiver, then marks the device idle and non-interactive
            // before broadcasting.
            host.screen(on = false)
            Host.idleUntil { Core.isSuspended }
            show("screen off while idle: core suspended", Core.isSuspended)
            host.screen(on = true)
            Host.idleUntil { !Core.isSuspended }
            show("screen on: core suspended", Core.isSuspended)
            common.onLowMemory()
            show("low memory: core GCs asked", Core.gcCount)
            show("stop", host.call("service", "stopVpn").map["state"])
            // Checks that CommonService called stopSelf after the VPN stopped.
            show("CommonService stopped itself", shadowOf(common).isStoppedBySelf)

            // Destroying the activity runs cleanUpFlutterEngine, which clears
            // VpnController.primaryEngine for this engine.
            host.activity.pause().stop().destroy()
            show("UI engine after the screen closed", VpnController.primaryEngine)
            val tile = Robolectric.buildService(TileService::class.java).create().get()
            // The tile shows STOPPED as inactive.
            tile.onStartListening()
            Host.idleUntil { tile.qsTile.state == Tile.STATE_INACTIVE }
            show("tile while stopped", tileState(tile))
            // With no primary engine, the click works through VpnController.backupEngine.
            tile.onClick()
            Host.idleUntil { tile.qsTile.state == Tile.STATE_ACTIVE }
            // The !! throws if the click created no background engine.
            val engine = VpnController.backupEngine!!
            show("tile click: background engine runs Dart entry", engine.dartExecutor.entrypoint?.dartEntrypointFunctionName)
            show("its plugins", listOf(ServicePlugin::class.java, AppPlugin::class.java, TilePlugin::class.java).map { engine.plugins.get(it)?.javaClass?.simpleName })
            // Host's Dart side answers the tile's start by calling startVpn on the service
            // channel.
            show("Dart was told on the tile channel", host.dartCalls.filter { it.method == "start" }.map { it.method })
            show("tile after Dart started the VPN", "${tileState(tile)}, ${VpnController.vpnState.state.value}")
            // While running, the click sends stop, which Dart turns into stopVpn.
            tile.onClick()
            Host.idleUntil { tile.qsTile.state == Tile.STATE_INACTIVE }
            show("tile click while running: Dart was told", host.dartCalls.filter { it.method == "stop" }.map { it.method })
            show("tile after Dart stopped the VPN", "${tileState(tile)}, ${VpnController.vpnState.state.value}")
            // Cancels the tile service's coroutines before Host closes.
            tile.cancel()
        } finally {
            // Destroys the activity if still alive, then ServiceMain.
            host.close()
        }
    }
}
