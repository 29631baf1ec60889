/*
 * Wraps a Flutter MethodChannel result so that at most one reply is ever sent: the first call to
 * success, error, notImplemented or invalidate closes the gate, and every later call does nothing.
 */
package io.telnerio.app.plugins

import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

internal class PendingResultGate(
    val rawResult: MethodChannel.Result,
    private val canDeliver: () -> Boolean,
    private val lifecycleLock: Any = Any(),
) {
    private val completed = AtomicBoolean(false)

    fun success(value: Any?) {
        complete { rawResult.success(value) }
    }

    fun error(errorCode: String, message: String?, details: Any?) {
        complete { rawResult.error(errorCode, message, details) }
    }

    fun notImplemented() {
        complete { rawResult.notImplemented() }
    }

    fun invalidate() {
        synchronized(lifecycleLock) {
            completed.set(true)
        }
    }

    /**
     * Completion is marked before canDeliver is checked, so a reply refused by canDeliver still
     * uses up the gate; the lock keeps check and send together.
     */
    private fun complete(action: () -> Unit): Unit = synchronized(lifecycleLock) {
        if (!completed.compareAndSet(false, true)) {
            return
        }
        if (canDeliver()) {
            action()
        }
    }
}
