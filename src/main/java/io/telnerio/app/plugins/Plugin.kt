/*
 * Gives every plugin a method channel under the name passed at construction, and runs each
 * incoming call in a main-thread coroutine through handle. Each call gets a PendingResultGate,
 * which is kept in pending under lifecycleLock. onDetachedFromEngine takes the same lock to clear
 * the handler, null the channel and invalidate every gate still pending. success, error and
 * invokeDart let any thread answer or call Dart by launching on the main scope.
 */
package io.telnerio.app.plugins

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * A plugin with its own channel. Each of Dart's calls is handled on the main thread and answered
 * once through a PendingResultGate; detaching invalidates the gates still pending.
 */
abstract class Plugin(private val channelName: String) : FlutterPlugin, MethodChannel.MethodCallHandler,
    CoroutineScope by MainScope() {
    /**
     * Read by each gate's liveness check and by invokeDart, and set to null on detach.
     */
    @Volatile
    var channel: MethodChannel? = null
        private set
    private val lifecycleLock = Any()
    private val pending = HashSet<PendingResultGate>()

    internal abstract suspend fun handle(call: MethodCall, result: PendingResultGate)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, channelName).also { it.setMethodCallHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        synchronized(lifecycleLock) {
            channel?.setMethodCallHandler(null)
            channel = null
            pending.forEach { it.invalidate() }
            pending.clear()
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val gate = synchronized(lifecycleLock) {
            // The gate is added under the lock that detach takes, so a call cannot slip in between
            // the invalidation and the clear.
            PendingResultGate(result, { channel != null }, lifecycleLock).also { pending += it }
        }
        launch {
            try {
                handle(call, gate)
            } catch (e: Throwable) {
                // Any throwable from handle becomes an error answer whose code is the exception's
                // simple class name.
                gate.error(e.javaClass.simpleName, e.message, null)
            } finally {
                // Removed whether handle answered or threw, so pending holds only calls still
                // running.
                synchronized(lifecycleLock) { pending -= gate }
            }
        }
    }

    /** Answers a waiting PendingResultGate on the main thread. */
    fun success(result: Any?, value: Any?) {
        // result must be the PendingResultGate that was handed to handle; launching keeps the
        // answer on the main thread, whatever thread calls.
        launch { (result as PendingResultGate).success(value) }
    }

    fun error(result: Any?, errorCode: String) {
        launch { (result as PendingResultGate).error(errorCode, null, null) }
    }

    /** Calls Dart on the main thread. */
    fun invokeDart(method: String, arguments: Any?, callback: MethodChannel.Result? = null) {
        // Does nothing once detached, because the channel is null then.
        launch { channel?.invokeMethod(method, arguments, callback) }
    }
}
