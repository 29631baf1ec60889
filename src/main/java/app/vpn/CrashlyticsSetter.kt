/*
 * Waits for the controller's first connection result, then sets the crashlytics flag on the
 * interface, or throws the reported error message.
 */
package app.vpn

import app.bind.ServiceController

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class CrashlyticsSetter(private val controller: ServiceController, private val enabled: Boolean) {
    suspend operator fun invoke() {
        val result = controller.state.filterNotNull().first()
        val iRemote = result.first ?: throw Exception(result.second)
        iRemote.setCrashlytics(enabled)
    }
}
