/*
 * Passes only the first result to the wrapped IResultInterface, drops every later call, and
 * swallows any exception the callback throws.
 */
package io.telnerio.app.service

import java.util.concurrent.atomic.AtomicBoolean

class OnceResultCallback(private val callback: IResultInterface) {
    private val called = AtomicBoolean(false)

    fun onResult(
        operationId: String?,
        isSuccess: Boolean,
        code: Long,
        errorCode: String,
    ) {
        if (!called.compareAndSet(false, true)) {
            return
        }

        runCatching { callback.onResult(operationId, isSuccess, code, errorCode) }
    }
}
