package app.vpn

import io.flutter.plugin.common.MethodChannel

/**
 * Result for calls whose reply is not used; success ignores the value.
 */
class MethodChannelCallback(private val methodName: String) : MethodChannel.Result {
    override fun success(result: Any?) {}
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Exception("MethodChannel error: $errorCode - $errorMessage")
    }
    override fun notImplemented() {
        NotImplementedError("Method not implemented: $methodName")
    }
}
