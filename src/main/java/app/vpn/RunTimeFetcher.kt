/*
 * Waits for the first connection result and returns the interface's run time, or throws its error
 * message if binding failed.
 */
package app.vpn

import app.bind.ServiceController

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

class RunTimeFetcher(private val controller: ServiceController) {
    suspend operator fun invoke(): Long {
        val result = controller.state.filterNotNull().first()
        val iRemote = result.first ?: throw Exception(result.second)
        return iRemote.runTime
    }
}
