/*
 * Binds the application to the service named by an intent and gives the producer scope to the
 * connection object. It holds the binding until that scope closes, then unbinds.
 */
package app.bind

import android.app.Application
import android.content.Context
import android.content.Intent

import io.telnerio.app.service.IRemoteInterface

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.withContext

class ServiceBinder(private val application: Application, private val intent: Intent) {
    suspend operator fun invoke(scope: ProducerScope<Pair<IRemoteInterface?, String?>>) {
        val connection = RemoteServiceConnection(scope)
        val dispatcher = Dispatchers.Main
        // Runs bindService on the main dispatcher and suspends until it returns its boolean
        // result.
        val bound = withContext(dispatcher) {
            application.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
        if (!bound) {
            // The connection is released even so. Throwing ends the flow with an Exception, which
            // RetryCondition retries.
            application.unbindService(connection)
            throw IllegalStateException("bindService() failed, will retry")
        }
        // Keeps the binding until the collector cancels.
        scope.awaitClose {
            application.unbindService(connection)
        }
    }
}
