// Stand-in for Flutter's DartExecutor. There is no Dart VM and no codec: values pass as they are.
// The app side registers its handlers through MethodChannel; the Dart side (a test or the example)
// answers the app's calls with setDartHandler and calls the app with invokeApp.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val appHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
    private val dartHandlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()

    @Volatile
    var entrypoint: DartEntrypoint? = null
        private set

    val isExecutingDart: Boolean get() = entrypoint != null

    fun executeDartEntrypoint(dartEntrypoint: DartEntrypoint, dartEntrypointArgs: List<String>?) {
        entrypoint = dartEntrypoint
    }

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) appHandlers.remove(channel) else appHandlers[channel] = handler
    }

    /** The app calls Dart: the Dart side's handler answers, or the call is not implemented. */
    override fun send(channel: String, call: MethodCall, callback: MethodChannel.Result?) {
        val handler = dartHandlers[channel]
        if (handler == null) callback?.notImplemented() else handler.onMethodCall(call, callback ?: NoReply)
    }

    /** Dart's side of [channel]: answers the calls the app makes on it. */
    fun setDartHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) dartHandlers.remove(channel) else dartHandlers[channel] = handler
    }

    /** Dart calls the app's handler on [channel]. */
    fun invokeApp(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = appHandlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), result)
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    private object NoReply : MethodChannel.Result {
        override fun success(result: Any?) = Unit
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = Unit
        override fun notImplemented() = Unit
    }
}
