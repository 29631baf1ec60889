package app.vpn

import app.bind.joinChunks
import io.telnerio.app.plugins.Plugin
import io.telnerio.app.service.ICallbackInterface
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Gathers the chunks of an action's result. The final chunk or an error answers every waiting
 * result in [params] through [plugin], and resumes the caller once.
 */
class ActionCallback(
    private val params: ArrayList<*>,
    private val resumed: AtomicBoolean,
    private val continuation: CancellableContinuation<Unit>,
    private val plugin: Plugin,
) : ICallbackInterface.Stub() {
    private val chunks = ArrayList<ByteArray>()

    override fun onResult(data: ByteArray?, isFinal: Boolean) {
        chunks.add(data ?: byteArrayOf())
        if (isFinal) {
            val message = chunks.joinChunks()
            params.forEach { plugin.success(it, message) }
            resume()
        }
    }

    override fun onError(errorCode: String?) {
        params.forEach { plugin.error(it, errorCode ?: "VPN_RESULT_INVALID") }
        resume()
    }

    private fun resume() {
        if (resumed.compareAndSet(false, true) && continuation.isActive) continuation.resume(Unit)
    }
}
