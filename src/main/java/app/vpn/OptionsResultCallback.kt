package app.vpn

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Dart's reply to getVpnOptions; an error or a missing handler reads as no options. Only the first
 * reply resumes the caller.
 */
class OptionsResultCallback(
    private val done: AtomicBoolean,
    private val cont: CancellableContinuation<Any?>,
) : MethodChannel.Result {
    private fun resume(value: Any?) {
        if (done.compareAndSet(false, true) && cont.isActive) cont.resume(value)
    }

    override fun success(result: Any?) = resume(result)

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = resume(null)

    override fun notImplemented() = resume(null)
}
