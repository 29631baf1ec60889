/*
 * Waits for a bound interface, then runs the action through ActionInvoker with a 15-second limit.
 */
package app.vpn

import app.bind.ServiceController

import io.telnerio.app.plugins.Plugin

import java.util.ArrayList

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class TimedActionLauncher(
    private val controller: ServiceController,
    private val action: String,
    private val params: ArrayList<*>,
    private val plugin: Plugin
) {
    suspend operator fun invoke() {
        val result = controller.state.filterNotNull().first()
        val iRemote = result.first ?: throw Exception(result.second)
        // On timeout the action's wait is cancelled and TimeoutCancellationException reaches the
        // caller.
        withTimeout(15_000L) {
            ActionInvoker(iRemote, action, params, plugin).invoke()
        }
    }
}
