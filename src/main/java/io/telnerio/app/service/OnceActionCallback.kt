/*
 * Forwards streamed results to an ICallbackInterface until a final result or an error ends the
 * stream, and ignores every call after that.
 */
package io.telnerio.app.service

import java.util.concurrent.atomic.AtomicBoolean

class OnceActionCallback(private val callback: ICallbackInterface) {
    private val completed = AtomicBoolean(false)

    fun onResult(data: ByteArray, isFinal: Boolean) {
        if (completed.get()) {
            return
        }

        if (!isFinal) {
            runCatching { callback.onResult(data, false) }
            return
        }

        // Of a final result and an error, only the first call to win the flag reaches the
        // callback.
        if (!completed.compareAndSet(false, true)) {
            return
        }

        runCatching { callback.onResult(data, true) }
    }

    fun onError(errorCode: String) {
        if (!completed.compareAndSet(false, true)) {
            return
        }

        runCatching { callback.onError(errorCode) }
    }
}
