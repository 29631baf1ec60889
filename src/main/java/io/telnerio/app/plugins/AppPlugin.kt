/*
 * Bridges Dart's "app" channel to two Android services: getAppIcon loads a package's icon on the
 * IO dispatcher and answers with what AppIconLoader gives, and prepare asks for the VPN permission
 * through the attached activity. prepare parks its coroutine in the permission field, and the
 * activity's result resumes it. Detaching from the activity or the engine resumes it with
 * ENGINE_DETACHED, so the caller is not left waiting. The activity binding lasts from
 * onAttachedToActivity to onDetachedFromActivity, and the result listener is added and removed
 * along with it.
 */
package io.telnerio.app.plugins

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import app.bind.AppHelper
import app.vpn.AppIconLoader
import app.vpn.PrepareStatus
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.PluginRegistry
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Asks Android for the VPN permission through the activity, and gives Dart app icons.
 */
class AppPlugin : Plugin("app"), ActivityAware, PluginRegistry.ActivityResultListener {
    private var activityBinding: ActivityPluginBinding? = null
    /**
     * The continuation of the prepare that waits for the activity's result; null when none waits.
     */
    private var permission: CancellableContinuation<PrepareStatus>? = null

    override suspend fun handle(call: MethodCall, result: PendingResultGate) = when (call.method) {
        "getAppIcon" -> {
            val packageName = call.arguments as String
            // app!! throws if AppHelper holds no application, and Plugin.onMethodCall turns that
            // into an error answer named after the exception class.
            val packageManager = AppHelper.app!!.packageManager
            result.success(withContext(Dispatchers.IO) { AppIconLoader(packageManager, packageName).load() })
        }
        else -> result.notImplemented()
    }

    /**
     * The VPN mode needs the user's permission; the other mode is ready at once.
     */
    suspend fun prepare(enable: Boolean): PrepareStatus = withContext(Dispatchers.Main) {
        if (!enable) return@withContext PrepareStatus.READY
        // VpnService.prepare returns null once the permission is already granted, so no dialog is
        // needed then.
        val intent = VpnService.prepare(AppHelper.app!!) ?: return@withContext PrepareStatus.READY
        // Without an activity no dialog can be shown, so the caller gets UNAVAILABLE at once
        // instead of waiting.
        val activity = activityBinding?.activity ?: return@withContext PrepareStatus.UNAVAILABLE
        suspendCancellableCoroutine { cont ->
            permission = cont
            activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION)
        }
    }

    private fun answerPermission(status: PrepareStatus) {
        // Clearing the field before resuming makes any later answer, such as a detach after the
        // result, do nothing.
        val cont = permission ?: return
        permission = null
        // Skips a continuation whose waiting coroutine was already cancelled.
        if (cont.isActive) cont.resume(status)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returning false leaves results for other request codes to the activity's other
        // listeners.
        if (requestCode != REQUEST_VPN_PERMISSION) return false
        // Any result code but RESULT_OK, including a dismissed dialog's RESULT_CANCELED, counts as
        // denied.
        answerPermission(if (resultCode == Activity.RESULT_OK) PrepareStatus.READY else PrepareStatus.PERMISSION_DENIED)
        return true
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addActivityResultListener(this)
    }

    override fun onDetachedFromActivity() {
        activityBinding?.removeActivityResultListener(this)
        activityBinding = null
        answerPermission(PrepareStatus.ENGINE_DETACHED)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        answerPermission(PrepareStatus.ENGINE_DETACHED)
        super.onDetachedFromEngine(binding)
    }

    private companion object {
        const val REQUEST_VPN_PERMISSION = 0x5650
    }
}
