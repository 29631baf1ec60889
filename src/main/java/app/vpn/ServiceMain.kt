/*
 * Hosts the core for bound clients: binder calls change State or launch core starts and stops on
 * the service's own Default-dispatcher scope. Results go back through callbacks, so binder threads
 * never wait. Core's events pass through emit, which splits each message into binder-sized chunks
 * for the global listener and for the action registered under the event's key. onCreate hooks emit
 * into Core, and onDestroy unhooks it before cancelling modules and coroutines.
 */
package app.vpn

import android.app.Service
import android.content.Intent
import android.os.IBinder
import bind.ResultCodec
import io.telnerio.app.core.Core
import io.telnerio.app.service.ICallbackInterface
import io.telnerio.app.service.IEventInterface
import io.telnerio.app.service.IRemoteInterface
import io.telnerio.app.service.IResultInterface
import io.telnerio.app.service.RemoteServiceLogic
import io.telnerio.app.service.State
import io.telnerio.app.service.models.NotificationParams
import io.telnerio.app.service.models.VpnOptions
import io.telnerio.app.service.modules.NotificationModule
import io.telnerio.app.service.modules.moduleLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The service the app binds: it runs the core, keeps the run time in State, and sends the core's
 * events to the listener and to the actions registered for their key.
 */
class ServiceMain : Service(), CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default) {
    /**
     * Volatile because binder threads write it and core event threads read it.
     */
    @Volatile
    private var eventListener: IEventInterface? = null
    /**
     * One listener per key; a later send for the same key replaces the earlier one.
     */
    private val actions = ConcurrentHashMap<String, IEventInterface>()
    private val eventIds = AtomicLong()
    /**
     * Installs the notification module; it is loaded only by onStartCommand.
     */
    private val loader = moduleLoader { install(NotificationModule(this@ServiceMain)) }

    private val binder = object : IRemoteInterface.Stub() {
        override fun invokeAction(data: String?, callback: ICallbackInterface) {
            RemoteServiceLogic.executeInvokeAction(data, callback)
        }

        override fun startService(operationId: String?, options: VpnOptions, runTime: Long, callback: IResultInterface) {
            // The binder call returns at once; the outcome reaches the client through callback.
            launch { RemoteServiceLogic.executeStart(operationId, runTime, callback) { runCatching { Core.start(options) } } }
        }

        override fun stopService(operationId: String?, callback: IResultInterface) {
            launch {
                // After the core stops, the running service is asked to stop as well.
                RemoteServiceLogic.executeStop(operationId, callback, cleanup = { State.runningService?.stop() }) {
                    runCatching { Core.stop() }
                }
            }
        }

        override fun updateNotificationParams(params: NotificationParams) {
            State.notificationParams.value = params
        }

        override fun setEventListener(listener: IEventInterface?) {
            eventListener = listener
        }

        override fun getRunTime(): Long = State.getRunTime()

        override fun setEnabled(enabled: Boolean) {
            State.enabled = enabled
        }

        override fun send(key: String, listener: IEventInterface) {
            actions[key] = listener
        }

        override fun setCrashlytics(enabled: Boolean) {
            State.crashlytics = enabled
        }
    }

    /**
     * Every chunk of one event carries the same id from the counter. An empty message is sent as
     * one empty final chunk, so a listener always receives isFinal. For a 131070-byte message,
     * index 1 is final. runCatching per listener keeps one failing listener from blocking the
     * other.
     */
    private fun emit(key: String, message: String) {
        val id = eventIds.incrementAndGet().toString()
        val chunks = ResultCodec.decodeChunks(message).ifEmpty { listOf(byteArrayOf()) }
        listOfNotNull(eventListener, actions[key]).forEach { listener ->
            runCatching { chunks.forEachIndexed { index, chunk -> listener.onEvent(id, chunk, index == chunks.size - 1) } }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Core.setEventListener(::emit)
    }

    /**
     * Started by VpnController.launchService in the foreground, it shows the notification.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks Android to recreate the service if its process is killed.
        loader.load()
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onDestroy() {
        // Core's listener is removed first, so no event reaches emit while the scope is cancelled.
        Core.setEventListener(null)
        loader.cancel()
        cancel()
        super.onDestroy()
    }
}
