/*
 * Checks three service-side features under Robolectric through the Host harness: the icon cache
 * behind app/getAppIcon, CommonService's foreground, network, screen and memory behaviour while
 * the VPN runs, and the binding to the VPN service with its retries. Each test starts from a new
 * Host and closes it afterwards.
 */
package app.vpn

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.PowerManager
import app.bind.RetryCondition
import example.Host
import io.telnerio.app.core.Core
import io.telnerio.app.service.CommonService
import io.telnerio.app.service.State
import java.io.File
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 11, 12 and 13: app icons, CommonService with its modules, and the service binding. */
@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    private val host = Host()

    @After
    fun close() {
        host.close()
    }

    @Test
    fun iconsAreCachedPerPackageUpdateAndUnknownPackagesGetTheDefault() {
        val packageName = host.app.packageName
        // Robolectric's package manager now returns this blue drawable as the app's icon, so there
        // is something to encode.
        shadowOf(host.app.packageManager).setApplicationIcon(packageName, ColorDrawable(Color.BLUE))
        val icons = File(host.app.cacheDir, "icons").apply { mkdirs() }
        // stale stands for an icon saved at an older update time of the same package, and other
        // for a package whose name only starts the same; only stale must be deleted.
        val stale = File(icons, "${packageName}_1.webp").apply { writeText("old") }
        val other = File(icons, "${packageName}x_1.webp").apply { writeText("other") }
        val path = host.call("app", "getAppIcon", packageName).value as String
        val updated = host.app.packageManager.getPackageInfo(packageName, 0).lastUpdateTime
        // The cached file name joins the package name and lastUpdateTime, so a new install of the
        // app gives a new file.
        assertEquals(File(icons, "${packageName}_$updated.webp").absolutePath, path)
        assertTrue(File(path).length() > 0)
        assertFalse(stale.exists())
        assertTrue(other.exists())
        // Overwriting the file shows that the second call reuses it instead of encoding the icon
        // again.
        File(path).writeText("kept for a day")
        assertEquals(path, host.call("app", "getAppIcon", packageName).value)
        assertEquals("kept for a day", File(path).readText())

        // An unknown package gets the shared default_icon.webp, which must exist on disk.
        val default = host.call("app", "getAppIcon", "no.such.app").value as String
        assertEquals("default_icon.webp", File(default).name)
        assertTrue(File(default).exists())
    }

    @Test
    fun commonServiceRunsItsModulesWhileTheVpnRuns() {
        host.call("service", "startVpn")
        val started = host.startedService(CommonService::class.java)
        // Builds and creates the service from the intent that startVpn started, as Android would.
        val service = Robolectric.buildService(CommonService::class.java, started).create().get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        val connectivity = host.app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // Calling every registered callback hands the network to the core, which keeps its
        // toString.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(network) }
        assertEquals(network.toString(), Core.network)

        // Screen off suspends the core, and screen on resumes it.
        host.screen(on = false)
        Host.idleUntil { Core.isSuspended }
        host.screen(on = true)
        Host.idleUntil { !Core.isSuspended }
        // The screen goes off before the device is idle, and the device goes idle later
        val power = shadowOf(host.app.getSystemService(PowerManager::class.java)!!)
        power.setIsInteractive(false)
        host.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        val screenOff = System.currentTimeMillis() + 200
        Host.idleUntil { System.currentTimeMillis() > screenOff }
        // 200 ms after the screen went off, with the device not yet idle, the core must still be
        // running.
        assertFalse(Core.isSuspended)
        power.setIsDeviceIdleMode(true)
        // Only the device's idle mode suspends it, within 2 seconds.
        Host.idleUntil(2_000) { Core.isSuspended }
        host.screen(on = true)
        Host.idleUntil { !Core.isSuspended }

        val collections = Core.gcCount
        service.onLowMemory()
        // onLowMemory must trigger exactly one collection in the core.
        assertEquals(collections + 1, Core.gcCount)

        host.call("service", "stopVpn")
        // stopVpn makes the service stop itself, unregister its network callbacks and leave the
        // foreground.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
        assertEquals(null, shadowOf(service).lastForegroundNotification.takeUnless { shadowOf(service).isForegroundStopped })
        service.onDestroy()
        // onDestroy unregisters the service from State.runningService.
        assertEquals(null, State.runningService)
    }

    @Test
    fun aFailedBindIsRetriedAndWaitingCallersGetTheInterface() {
        // client is the binding scope; as the asserts read it, its state is null when stopped, and
        // otherwise pairs the bound interface with an error message.
        val client = VpnServiceClient.scope
        client.stop()
        assertEquals(null, client.state.value)
        // bindService now throws, so the first bind attempts fail.
        shadowOf(host.app).setThrowInBindService(SecurityException("not yet"))
        client.start()
        val runTime = host.send("service", "getRunTime")
        val failing = System.currentTimeMillis() + 300 // the first bind and the retry 200 ms later fail
        Host.idleUntil { System.currentTimeMillis() > failing }
        // The run-time call waits for the binding instead of failing while binds fail.
        assertFalse(runTime.done)
        shadowOf(host.app).setThrowInBindService(null)
        Host.idleUntil { runTime.done }
        // No VPN ran in this test, so the run time is 0.
        assertEquals(0L, runTime.value)
        assertNotNull(client.state.value?.first)

        // A bind that fails past every retry is reported, and a later start binds again
        client.stop()
        shadowOf(host.app).setThrowInBindService(SecurityException("never"))
        client.start()
        Host.idleUntil { client.state.value != null }
        // Once the retries give up, the second half of the state carries the bind exception's
        // message.
        assertEquals("never", client.state.value?.second)
        shadowOf(host.app).setThrowInBindService(null)
        client.start()
        Host.idleUntil { client.state.value?.first != null }

        val collector = FlowCollector<Any?> { }
        runBlocking {
            // RetryCondition retries exceptions while the attempt number is below 10 (9 retries,
            // 10 does not) and never retries an Error.
            assertTrue(RetryCondition()(collector, Exception(), 9))
            assertFalse(RetryCondition()(collector, Exception(), 10))
            assertFalse(RetryCondition()(collector, Error(), 0))
        }
    }
}
