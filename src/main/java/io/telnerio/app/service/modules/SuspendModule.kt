/*
 * Reports to Core whether the device counts as suspended, which is true only while the screen is
 * off and the device is in idle mode. onInstall collects screen and idle broadcasts on a
 * background scope; each broadcast is mapped to the current screen state and passed to onUpdate.
 * onUninstall cancels that scope, which ends the collection.
 */
package io.telnerio.app.service.modules

import android.app.Service
import android.content.Intent
import android.os.PowerManager
import app.bind.receiverFlow
import io.telnerio.app.core.Core
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch

class SuspendModule(private val service: Service) : Module() {

    private val scope = CoroutineScope(Dispatchers.Default)

    private fun isScreenOn(): Boolean {
        // Without a PowerManager the screen counts as on, so the device is never reported as
        // suspended.
        val pm = service.getSystemService(PowerManager::class.java) ?: return true
        return pm.isInteractive
    }

    private fun onUpdate(interactive: Boolean) {
        val suspended = if (interactive) {
            false
        } else {
            // E.g. a screen-off broadcast while the device is not idle gives false; a later idle
            // change with the screen still off gives true.
            isDeviceIdleMode()
        }

        Core.suspended(suspended)
    }

    fun isDeviceIdleMode(): Boolean {
        val pm = service.getSystemService(PowerManager::class.java) ?: return true
        return pm.isDeviceIdleMode
    }

    override fun onInstall() {
        scope.launch {
            // Emits the current screen state first, then on every screen on/off broadcast and every
            // change of the device's idle mode
            val screenFlow = service.receiverFlow {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            }
                .map { intent ->
                    if (intent.action == PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) isScreenOn()
                    else intent.action == Intent.ACTION_SCREEN_ON
                }
                .onStart { emit(isScreenOn()) }

            // Runs until the scope is cancelled, and repeated values are reported again.
            screenFlow.collect { interactive -> onUpdate(interactive) }
        }
    }

    override fun onUninstall() {
        scope.cancel()
    }
}
