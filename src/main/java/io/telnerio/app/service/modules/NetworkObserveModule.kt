package io.telnerio.app.service.modules

import android.app.Service
import android.net.ConnectivityManager
import android.net.Network
import io.telnerio.app.core.Core

/**
 * Follows the default network and tells the core which one it is, or that there is none.
 */
class NetworkObserveModule(private val service: Service) : Module() {
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            Core.updateNetwork(network.toString())
        }

        override fun onLost(network: Network) {
            Core.updateNetwork(null)
        }
    }

    override fun onInstall() {
        service.getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(callback)
    }

    override fun onUninstall() {
        service.getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(callback)
    }
}
