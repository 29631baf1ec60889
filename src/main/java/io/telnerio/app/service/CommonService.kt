/*
 * Android service that installs three modules through moduleLoader, loads them on start() and
 * cancels them on stop() before stopping itself. Clients in the same process bind through
 * LocalBinder, which hands back this service instance directly. The service also acts as a
 * coroutine scope on Dispatchers.Default.
 */
package io.telnerio.app.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import io.telnerio.app.core.Core
import io.telnerio.app.service.modules.NetworkObserveModule
import io.telnerio.app.service.modules.NotificationModule
import io.telnerio.app.service.modules.SuspendModule
import io.telnerio.app.service.modules.moduleLoader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class CommonService : Service(), IBaseService,
    CoroutineScope by CoroutineScope(Dispatchers.Default) {

    private val loader = moduleLoader {
        install(NetworkObserveModule(self))
        install(NotificationModule(self))
        install(SuspendModule(self))
    }

    private val binder = LocalBinder()

    /**
     * A getter with no backing field, so the loader initializer declared above can read it and
     * still get this.
     */
    private val self: CommonService
        get() = this

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    inner class LocalBinder : Binder() {
        val service: CommonService get() = this@CommonService
    }

    override fun onCreate() {
        super.onCreate()
        handleCreate()
    }

    override fun onDestroy() {
        handleDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        Core.instance.forceGC()
        super.onLowMemory()
    }

    override fun start() {
        loader.load()
    }

    /**
     * Modules are cancelled before stopSelf so that none of them is still running once the service
     * stops.
     */
    override fun stop() {
        loader.cancel()
        stopSelf()
    }
}
