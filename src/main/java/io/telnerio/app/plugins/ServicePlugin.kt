/*
 * Routes Dart's "service" channel. Calls with an answer of their own (start, stop, cancel, run
 * time and actions) send that answer; the rest run a side effect and answer null.
 * handleGetVpnOptions goes the other way and asks Dart over the channel on behalf of the service
 * side. Detaching from the engine tears VpnController down before the base class invalidates the
 * pending answers.
 */
package io.telnerio.app.plugins

import app.vpn.CrashlyticsSetter
import app.vpn.TimedActionLauncher
import app.vpn.RunTimeFetcher
import app.vpn.TimedVpnOptionsFetch
import app.vpn.VpnController
import app.vpn.VpnServiceClient
import app.vpn.clearEventListener
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.telnerio.app.service.models.NotificationParams
import io.telnerio.app.service.models.VpnOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dart's calls on the VPN and the service, handed on to VpnController and VpnServiceClient.
 */
class ServicePlugin : Plugin("service") {
    override suspend fun handle(call: MethodCall, result: PendingResultGate) {
        val client = VpnServiceClient
        when (call.method) {
            "startVpn" -> result.success(VpnController.startVpn().toMap())
            "stopVpn" -> result.success(VpnController.vpnState.stop().toMap())
            "cancel" -> result.success(VpnController.cancel().toMap())
            "getRunTime" -> result.success(RunTimeFetcher(client.scope)())
            "invokeAction" -> try {
                // The gate is passed on to TimedActionLauncher rather than answered here; only an
                // exception thrown while launching is answered at once.
                TimedActionLauncher(client.scope, call.arguments as String, arrayListOf(result), this)()
            } catch (e: Exception) {
                result.error("VPN_RESULT_INVALID", e.message, null)
            }
            else -> {
                // These calls only succeed or fail: getOrThrow turns a failed client result into
                // an exception, which Plugin.onMethodCall answers as an error.
                when (call.method) {
                    "launchService" -> VpnController.launchService()
                    "setEnabled" -> client.setEnabled(call.arguments as Boolean).getOrThrow()
                    "setCrashlytics" -> CrashlyticsSetter(client.scope, call.arguments as Boolean)()
                    "updateNotification" -> client.updateNotification(
                        NotificationParams(call.argument("title")!!, call.argument("content")!!),
                    ).getOrThrow()
                    "setEventListener" ->
                        if (call.arguments == true) client.setEventListener(CallbackDispatcher(0, this)).getOrThrow()
                        else clearEventListener()
                    "registerAction" ->
                        client.registerAction(call.arguments as String, CallbackDispatcher(1, ::handleInvokeAction)).getOrThrow()
                    else -> return result.notImplemented()
                }
                // Reached only when the inner branch ran without throwing; notImplemented returns
                // before this line.
                result.success(null)
            }
        }
    }

    /** Asks Dart for the VPN options; null when Dart gives none in time. */
    suspend fun handleGetVpnOptions(): VpnOptions? {
        // Without a channel, as after detach, there is no Dart side to ask.
        val channel = channel ?: return null
        // The fetch runs on the main thread, where the channel is used; an answer that is not a
        // map counts as none.
        val options = withContext(Dispatchers.Main) { TimedVpnOptionsFetch(channel).fetch() } as? Map<*, *>
        // An enable entry that is absent or not exactly true gives VpnOptions(false).
        return options?.let { VpnOptions(it["enable"] == true) }
    }

    /** An event of the core, to Dart. */
    fun handleInit(data: String) = invokeDart("onEvent", data)

    /** An event on a registered action, to Dart's invokeAction handler. */
    fun handleInvokeAction(data: String, result: Any?) = invokeDart("invokeAction", data, result as MethodChannel.Result?)

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        VpnController.teardown()
        super.onDetachedFromEngine(binding)
    }
}
