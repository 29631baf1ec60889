package example

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import app.bind.AppHelper
import app.vpn.ServiceMain
import app.vpn.VpnController
import app.vpn.VpnServiceClient
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.telnerio.app.MainActivity
import io.telnerio.app.core.Core
import io.telnerio.app.service.State
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/**
 * The host's part, under Robolectric: Android starts the app's activity and binds ServiceMain, and
 * the Dart side answers the app's calls (getVpnOptions with [options]; none when null) and calls
 * the app's channels. Every call the app makes on Dart is kept in [dartCalls].
 */
class Host(var options: Map<String, Any?>? = mapOf("enable" to true)) {
    val app = AppHelper.app!!
    val dartCalls = CopyOnWriteArrayList<MethodCall>()

    init {
        VpnController.backupEngine?.destroy()
        VpnController.backupEngine = null
        FlutterEngine.dartSide = { playDart(it.dartExecutor) }
    }

    val serviceController = Robolectric.buildService(ServiceMain::class.java).create()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

    init {
        val binder = serviceController.get().onBind(Intent())
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, ServiceMain::class.java), binder)
        // The app's objects outlive a Robolectric test: bind again and begin stopped.
        VpnServiceClient.scope.stop()
        VpnServiceClient.scope.start()
        VpnController.vpnState.setRunTime(0)
        State.setRunTime(0)
        if (Core.options != null) Core.stop()
        // The user granted the VPN permission before; a test that asks again sets an intent here.
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * Dart's side of the app's channels on an engine's executor. As the app's Dart code does, a
     * start or stop asked by the tile is sent back as startVpn or stopVpn.
     */
    private fun playDart(executor: DartExecutor) {
        for (channel in listOf("service", "app", "tile")) {
            executor.setDartHandler(channel) { call, result ->
                dartCalls += call
                when {
                    channel == "tile" -> executor.invokeApp("service", call.method + "Vpn", null, Reply())
                    call.method != "getVpnOptions" -> Unit
                    options != null -> return@setDartHandler result.success(options)
                    else -> return@setDartHandler result.error("NO_OPTIONS", null, null)
                }
                result.success(null)
            }
        }
    }

    /** Calls the app's handler as Dart does, and waits for the answer. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        send(channel, method, arguments).also { reply -> idleUntil { reply.done } }

    /** Calls the app's handler as Dart does, without waiting. */
    fun send(channel: String, method: String, arguments: Any? = null): Reply = Reply().also {
        activity.get().flutterEngine!!.dartExecutor.invokeApp(channel, method, arguments, it)
    }

    /** Android starts the services the app asked for; the first of class [service] is answered. */
    fun startedService(service: Class<*>): Intent {
        val starts = mutableListOf<Intent>()
        idleUntil { generateSequence { shadowOf(app).nextStartedService }.toCollection(starts).any { it.component?.className == service.name } }
        return starts.first { it.component?.className == service.name }
    }

    /** Android turns the screen off (with the device idle) or on, and tells the receivers. */
    fun screen(on: Boolean) {
        idleUntil { shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(Intent.ACTION_SCREEN_OFF) } }
        val power = shadowOf(app.getSystemService(PowerManager::class.java)!!)
        power.setIsDeviceIdleMode(!on)
        power.setIsInteractive(on)
        app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
    }

    fun dartCalled(method: String) = dartCalls.count { it.method == method }

    fun close() {
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
        serviceController.destroy()
    }

    class Reply : MethodChannel.Result {
        @Volatile var done = false
        @Volatile var value: Any? = null
        @Volatile var errorCode: String? = null

        @Suppress("UNCHECKED_CAST")
        val map: Map<String, Any?> get() = value as Map<String, Any?>

        override fun success(result: Any?) { value = result; done = true }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; done = true }
        override fun notImplemented() { errorCode = "notImplemented"; done = true }

        override fun toString() = errorCode?.let { "error $it" } ?: value.toString()
    }

    companion object {
        /** Runs the main looper, as Android does, until [done]; the app's threads go on meanwhile. */
        fun idleUntil(timeoutMillis: Long = 20_000, done: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMillis
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" + " state=" + app.vpn.VpnController.vpnState.state.value + " remote=" + app.vpn.VpnServiceClient.scope.state.value }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
                Thread.sleep(2)
            }
        }
    }
}
