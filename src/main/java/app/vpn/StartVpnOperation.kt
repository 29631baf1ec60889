/*
 * Runs one VPN start in order: find the ServicePlugin on the primary engine or else the backup
 * one, fetch the options from Dart, have the app plugin prepare the permission, then ask the
 * service to start. Each failing step returns controller.errorResult with its own code.
 */
package app.vpn

import io.telnerio.app.plugins.ServicePlugin
import kotlin.jvm.internal.Ref

internal suspend fun startVpnOperation(controller: VpnManager, tag: String, started: Ref.BooleanRef): VpnOperationResult {
    val servicePlugin = VpnController.primaryEngine?.plugins?.get(ServicePlugin::class.java) as ServicePlugin?
        ?: VpnController.backupEngine?.plugins?.get(ServicePlugin::class.java) as ServicePlugin?
    if (servicePlugin == null) {
        return controller.errorResult(tag, "VPN_SERVICE_PLUGIN_UNAVAILABLE")
    }

    // The plugin is looked up again before fetching the options
    val options = (VpnController.primaryEngine?.plugins?.get(ServicePlugin::class.java) as ServicePlugin?
        ?: VpnController.backupEngine?.plugins?.get(ServicePlugin::class.java) as ServicePlugin?)?.handleGetVpnOptions()
    if (options == null) {
        return controller.errorResult(tag, "VPN_OPTIONS_UNAVAILABLE")
    }

    val appPlugin = VpnController.getAppPlugin()
    if (appPlugin == null) {
        return controller.errorResult(tag, "VPN_APP_PLUGIN_UNAVAILABLE")
    }

    // If the app plugin is gone at this second lookup, the status reads as UNAVAILABLE.
    val prepareStatus = VpnController.getAppPlugin()?.prepare(options.enable)
        ?: PrepareStatus.UNAVAILABLE

    when (prepareStatus) {
        PrepareStatus.READY -> Unit
        PrepareStatus.PERMISSION_DENIED -> return controller.errorResult(tag, "VPN_PERMISSION_DENIED")
        PrepareStatus.UNAVAILABLE -> return controller.errorResult(tag, "VPN_PERMISSION_UNAVAILABLE")
        PrepareStatus.ENGINE_DETACHED -> return controller.errorResult(tag, "VPN_ENGINE_DETACHED")
    }

    // The service is asked to start only after this flag is set; every earlier return leaves it
    // false.
    started.element = true
    val aidlResult = VpnServiceClient.startVpn(tag, options, controller.runTime)
    // A success with a run time of zero or less still fails, and an empty error code becomes
    // VPN_START_FAILED.
    if (!aidlResult.success || aidlResult.runTime <= 0L) {
        val errorCode = if (aidlResult.errorCode.isNotEmpty()) aidlResult.errorCode else "VPN_START_FAILED"
        return controller.errorResult(tag, errorCode)
    }

    return VpnOperationResult(tag, "start", "running", true, null, aidlResult.runTime)
}
