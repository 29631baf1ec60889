/*
 * Drives Dart's service calls end to end through ServicePlugin into ServiceMain: launching and
 * notification updates, the run time and flags reaching the service-side State, actions whose
 * results are split into chunks and joined again, and core events forwarded to Dart. The last test
 * puts a reflection Proxy in place of the bound IRemoteInterface to play the service's side.
 */
package app.vpn

import android.app.Notification
import bind.ResultCodec
import example.Host
import io.telnerio.app.service.IEventInterface
import io.telnerio.app.service.IRemoteInterface
import io.telnerio.app.service.State
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 6, 8, 9 and 10, from Dart through ServicePlugin to ServiceMain. */
@RunWith(RobolectricTestRunner::class)
class ServiceOperationsTest {
    private val host = Host()

    @After
    fun close() {
        host.close()
    }

    /**
     * Reads the title of the last foreground notification posted by the controlled service; null
     * before any was posted.
     */
    private fun notificationTitle() =
        shadowOf(host.serviceController.get()).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun launchStartsServiceMainInTheForegroundWithTheParamsSent() {
        host.call("service", "launchService")
        // launchService must start ServiceMain; startCommand then runs it so that it goes to the
        // foreground.
        assertEquals(ServiceMain::class.java.name, shadowOf(host.app).nextStartedService.component?.className)
        host.serviceController.startCommand(0, 1)
        host.call("service", "updateNotification", mapOf("title" to "Connected", "content" to "via example"))
        Host.idleUntil { notificationTitle() == "Connected" }
    }

    @Test
    fun runTimeAndFlagsReachTheService() {
        val runTime = host.call("service", "startVpn").map["runTime"]
        // getRunTime answers the same run time that startVpn reported, and State holds that value
        // too.
        assertEquals(runTime, host.call("service", "getRunTime").value)
        assertEquals(State.getRunTime(), runTime)
        host.call("service", "setEnabled", true)
        host.call("service", "setCrashlytics", true)
        assertTrue(State.enabled && State.crashlytics)
        // setEnabled reaches State in both directions, true and false.
        host.call("service", "setEnabled", false)
        assertEquals(false, State.enabled)
    }

    @Test
    fun actionsComeBackWholeAndEmptyOnesAreInvalid() {
        assertEquals("ping", host.call("service", "invokeAction", "ping").value)
        // Twice the chunk size plus 7 gives two full chunks and a third of 7 characters, so
        // joining across three chunks is checked.
        val long = "x".repeat(ResultCodec.CHUNK_SIZE * 2 + 7)
        assertEquals(long, host.call("service", "invokeAction", long).value)
        // An empty action comes back as the error VPN_RESULT_INVALID.
        assertEquals("VPN_RESULT_INVALID", host.call("service", "invokeAction", "").errorCode)
    }

    @Test
    fun coreEventsReachDartUntilTheListenerIsCleared() {
        host.call("service", "setEventListener", true)
        host.call("service", "registerAction", "state")
        host.call("service", "startVpn")
        // Both the event listener and the registered state action receive the start event.
        Host.idleUntil { host.dartCalls.any { it.method == "onEvent" } && host.dartCalled("invokeAction") == 1 }
        assertEquals("started", host.dartCalls.first { it.method == "onEvent" }.arguments)
        assertEquals("started", host.dartCalls.first { it.method == "invokeAction" }.arguments)

        host.call("service", "setEventListener", false)
        host.call("service", "stopVpn")
        Host.idleUntil { host.dartCalled("invokeAction") == 2 }
        // After the listener is cleared only the action gets the stop, so onEvent stays at one
        // call.
        assertEquals(1, host.dartCalled("onEvent"))
    }

    @Test
    fun chunksOfTwoEventsOnOneActionAreJoinedPerEvent() {
        Host.idleUntil { VpnServiceClient.scope.state.value != null }
        var listener: IEventInterface? = null
        // The proxy keeps the event listener passed as the second argument of the next remote
        // call, which is registerAction's callback.
        VpnServiceClient.scope._state.value = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IRemoteInterface::class.java)) { _, _, args ->
            listener = args[1] as IEventInterface
        } as IRemoteInterface to null
        host.call("service", "registerAction", "state")
        // The service sends two events at once, from two threads, so their chunks interleave
        listener!!.onEvent("1", "sta".toByteArray(), false)
        listener!!.onEvent("2", "sto".toByteArray(), false)
        listener!!.onEvent("1", "rted".toByteArray(), true)
        listener!!.onEvent("2", "pped".toByteArray(), true)
        Host.idleUntil { host.dartCalled("invokeAction") == 2 }
        // Chunks are joined per id, 1 and 2, so "sta" plus "rted" and "sto" plus "pped" come out
        // whole, in the order their final chunks arrived.
        assertEquals(listOf("started", "stopped"), host.dartCalls.filter { it.method == "invokeAction" }.map { it.arguments })
    }
}
