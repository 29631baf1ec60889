/*
 * Bridges broadcast intents into a producer channel. The caller fills in the intent filter, and a
 * receiver registered on the service forwards each matching intent. The receiver stays registered
 * until the channel closes.
 */
package app.bind

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import compat.ReceiverCompat

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

class ReceiverRegistrar(private val onFilter: (IntentFilter) -> Unit, private val service: Service) {
    suspend operator fun invoke(scope: ProducerScope<Intent>) {
        val filter = IntentFilter()
        onFilter(filter)
        val handler = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // trySend never suspends; if the channel cannot take the intent, it is dropped.
                scope.trySend(intent)
            }
        }
        val sdkInt = Build.VERSION.SDK_INT
        // API 33 and later register through the compat helper
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.register(service, handler, filter)
        } else {
            service.registerReceiver(handler, filter)
        }
        // Suspends until the consumer cancels, then unregisters the receiver.
        scope.awaitClose {
            service.unregisterReceiver(handler)
        }
    }
}
