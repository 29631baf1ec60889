package app.vpn

import app.bind.AppHelper
import io.flutter.plugin.common.MethodChannel

/**
 * Result for calls whose reply is not used; success ignores the value, and a failure is logged.
 */
class MethodChannelCallback(private val methodName: String) : MethodChannel.Result {
    override fun success(result: Any?) {}
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        AppHelper.logDebug("MethodChannel error: $errorCode - $errorMessage")
    }
    override fun notImplemented() {
        AppHelper.logDebug("Method not implemented: $methodName")
    }
}
