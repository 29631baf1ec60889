/*
 * Runs the VPN's start, stop and cancel from Dart's "service" channel, plus the engine going away
 * in the middle of a start, and checks both the answer maps and VpnController's state. Answers are
 * maps with keys such as state, runTime, errorCode, operation and success. Some tests give Dart's
 * service channel an empty handler, so a start stays in STARTING long enough to cancel or detach
 * it. Others replace the bound interface with a Proxy to delay the service or cut it off.
 */
package app.vpn

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import example.Host
import io.telnerio.app.TileService
import io.telnerio.app.core.Core
import io.telnerio.app.service.CommonService
import io.telnerio.app.service.IRemoteInterface
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Jobs 1 to 4: start, stop, cancel and engine detached, from Dart through ServicePlugin. */
@RunWith(RobolectricTestRunner::class)
class VpnJobsTest {
    private val host = Host()

    @After
    fun close() {
        host.close()
    }

    @Test
    fun startRunsAndASecondStartJoins() {
        // send does not wait for the answer, so both starts are in flight at once.
        val first = host.send("service", "startVpn")
        val second = host.send("service", "startVpn")
        Host.idleUntil { first.done && second.done }
        assertEquals("running", first.map["state"])
        assertTrue(first.map["runTime"] as Long > 0)
        // Both callers get the same answer and Dart is asked for options once, so the second start
        // joins the first instead of starting again.
        assertEquals(first.value, second.value)
        assertEquals(1, host.dartCalled("getVpnOptions"))
        assertEquals(true, Core.options?.enable)
    }

    @Test
    fun startFailuresGiveTheirErrorCodes() {
        // With no options from Dart, the start fails before any permission step.
        host.options = null
        assertEquals("VPN_OPTIONS_UNAVAILABLE", host.call("service", "startVpn").map["errorCode"])

        host.options = mapOf("enable" to true)
        // A non-null prepare intent means the permission dialog is needed.
        ShadowVpnService.setPrepareResult(Intent("vpn.permission"))
        val denied = host.send("service", "startVpn")
        Host.idleUntil { shadowOf(host.activity.get()).peekNextStartedActivityForResult() != null }
        val request = shadowOf(host.activity.get()).nextStartedActivityForResult
        // RESULT_CANCELED reaches AppPlugin.onActivityResult, which answers PERMISSION_DENIED.
        shadowOf(host.activity.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        Host.idleUntil { denied.done }
        assertEquals("VPN_PERMISSION_DENIED", denied.map["errorCode"])
        // A denied start leaves the VPN stopped.
        assertEquals("stopped", denied.map["state"])
    }

    @Test
    fun aServiceThatTakesSixSecondsToStartStillStarts() {
        Host.idleUntil { VpnServiceClient.scope.state.value?.first != null }
        val service = VpnServiceClient.scope.state.value!!.first!!
        var asked = false
        // The service takes 6 s to start the tunnel: longer than binding may take, within the operation's limit
        VpnServiceClient.scope._state.value = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRemoteInterface::class.java)) { _, method, args ->
            asked = true
            // Each remote call reaches the real service only after 6 seconds on the main looper.
            Handler(Looper.getMainLooper()).postDelayed({ method.invoke(service, *args) }, 6_000)
        } as IRemoteInterface to null
        val start = host.send("service", "startVpn")
        Host.idleUntil { asked }
        // Advancing the looper's clock by 6 seconds releases the delayed call without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        Host.idleUntil { start.done }
        // The start succeeds once the delayed call returns.
        assertEquals("running", start.map["state"])
    }

    @Test
    fun aStartThatTheTileFoundStoppedLeavesTheAppServiceAlone() {
        ShadowVpnService.setPrepareResult(Intent("vpn.permission"))
        val start = host.send("service", "startVpn")
        Host.idleUntil { shadowOf(host.activity.get()).peekNextStartedActivityForResult() != null }
        // The tile syncs with the service, which runs nothing yet, while the user is asked
        val tile = Robolectric.buildService(TileService::class.java).create().get()
        tile.onStartListening()
        // The tile's sync sees the service running nothing and sets STOPPED while the start still
        // waits for the permission.
        Host.idleUntil { VpnController.vpnState.state.value == VpnState.STOPPED }
        tile.cancel()
        val request = shadowOf(host.activity.get()).nextStartedActivityForResult
        shadowOf(host.activity.get()).receiveResult(request.intent, Activity.RESULT_OK, null)
        // Core.options stays null, so the core was never configured for this start.
        Host.idleUntil { start.done && Core.options == null }
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        // generateSequence drains the started-service queue until it is empty; none of those
        // intents may name CommonService.
        assertTrue(generateSequence { shadowOf(host.app).nextStartedService }.none { it.component?.className == CommonService::class.java.name })
    }

    @Test
    fun stopStopsAndAFailedStopKeepsTheRunTime() {
        // The first start and stop must succeed normally.
        val runTime = host.call("service", "startVpn").map["runTime"]
        assertEquals("stopped", host.call("service", "stopVpn").map["state"])
        assertEquals(VpnState.STOPPED, VpnController.vpnState.state.value)

        val again = host.call("service", "startVpn").map
        // ServiceMain's process dies: Android tells the app's connection, and the stop cannot reach it
        shadowOf(host.app).boundServiceConnections.forEach { it.onServiceDisconnected(null) }
        // The binding scope's interface is null once the disconnect has been handled.
        Host.idleUntil { VpnServiceClient.scope.state.value?.first == null }
        val failed = host.call("service", "stopVpn").map
        assertEquals("VPN_STOP_FAILED", failed["errorCode"])
        assertEquals("running", failed["state"])
        // A failed stop answers with the running state and the run time of the start that is still
        // in force.
        assertEquals(again["runTime"], failed["runTime"])
        assertEquals(VpnState.RUNNING, VpnController.vpnState.state.value)
        assertTrue(runTime as Long > 0)
    }

    @Test
    fun cancelStopsAStartAndAnswersWhenStopped() {
        // Cancel with nothing running simply answers stopped.
        assertEquals("stopped", host.call("service", "cancel").map["state"])
        // An empty Dart handler on the service channel never replies, so the start stays in
        // STARTING.
        host.activity.get().flutterEngine!!.dartExecutor.setDartHandler("service") { _, _ -> }
        val start = host.send("service", "startVpn")
        Host.idleUntil { VpnController.vpnState.state.value == VpnState.STARTING }
        val cancel = host.call("service", "cancel")
        Host.idleUntil { start.done }
        // Cancel answers as a stop operation that succeeded, and the start it broke off gets
        // VPN_OPERATION_CANCELLED.
        assertEquals("stop", cancel.map["operation"])
        assertEquals("stopped", cancel.map["state"])
        assertEquals(true, cancel.map["success"])
        assertEquals("VPN_OPERATION_CANCELLED", start.map["errorCode"])
    }

    @Test
    fun detachingTheEngineCompletesAPendingStart() {
        host.activity.get().flutterEngine!!.dartExecutor.setDartHandler("service") { _, _ -> }
        @Suppress("OPT_IN_USAGE")
        val start = GlobalScope.async(Dispatchers.Main) { VpnController.startVpn() }
        Host.idleUntil { VpnController.vpnState.state.value == VpnState.STARTING }
        // Destroying the activity detaches its engine, which must end the pending start with
        // VPN_ENGINE_DETACHED and leave the VPN stopped.
        host.activity.pause().stop().destroy()
        Host.idleUntil { start.isCompleted }
        @Suppress("OPT_IN_USAGE")
        assertEquals("VPN_ENGINE_DETACHED", start.getCompleted().errorCode)
        assertEquals(VpnState.STOPPED, VpnController.vpnState.state.value)
    }
}
