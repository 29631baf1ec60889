package app.bind

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder
import app.vpn.RemoteInterfaceConverter
import io.telnerio.app.service.IRemoteInterface
import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends the bound interface, or the reason it went away, to the binding flow.
 */
class RemoteServiceConnection(private val scope: ProducerScope<Pair<IRemoteInterface?, String?>>) : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, service: IBinder) {
        scope.trySend(RemoteInterfaceConverter(service) to null)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        scope.trySend(null to "Service disconnected: $name")
    }
}
