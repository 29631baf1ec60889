// Stand-in for the bridge to the native proxy engine, which is not rebuilt here. It keeps what it
// was told (options, suspended, network, GC requests), answers perform from the request itself
// and emits an event to its listener whenever its state changes.
package io.telnerio.app.core

import io.telnerio.app.service.models.VpnOptions

object Core {
    val instance: Core get() = this

    @Volatile
    var options: VpnOptions? = null
        private set

    @Volatile
    var isSuspended = false
        private set

    @Volatile
    var network: String? = null
        private set

    @Volatile
    var gcCount = 0
        private set

    @Volatile
    private var listener: ((String, String) -> Unit)? = null

    fun setEventListener(listener: ((String, String) -> Unit)?) {
        this.listener = listener
    }

    fun start(options: VpnOptions) {
        this.options = options
        emit("state", "started")
    }

    fun stop() {
        options = null
        emit("state", "stopped")
    }

    fun suspended(suspended: Boolean) {
        isSuspended = suspended
        emit("suspended", suspended.toString())
    }

    fun updateNetwork(network: String?) {
        this.network = network
        emit("network", network.toString())
    }

    fun forceGC() {
        gcCount++
    }

    fun perform(request: String, callback: (String?) -> Unit) {
        callback(request)
    }

    private fun emit(key: String, message: String) {
        listener?.invoke(key, message)
    }
}
