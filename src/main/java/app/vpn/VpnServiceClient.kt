/*
 * Wraps a bound remote service whose handle is obtained through a lazily created controller shared
 * by every call. Each call waits up to SERVICE_BIND_TIMEOUT for the controller's state to yield a
 * remote, and throws with the reported error if none comes. Start and stop then pass the remote
 * call to runWithTimeout, which turns any failure into a ServiceOperationResult carrying false, 0L
 * and an error code. Event and action registrations keep a per-call map of byte chunks for each
 * event id, guarded by a lock, and pass the joined bytes to the callback on the last chunk.
 */
package app.vpn

import app.bind.ServiceController
import app.bind.joinChunks
import io.telnerio.app.plugins.EventCallback
import io.telnerio.app.service.IEventInterface
import io.telnerio.app.service.IResultInterface
import io.telnerio.app.service.ServiceOperationResult
import io.telnerio.app.service.models.NotificationParams
import io.telnerio.app.service.models.VpnOptions
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.ArrayList
import java.util.HashMap

/**
 * Both limits are in milliseconds, because withTimeout takes a Long in ms, so startVpn may wait up
 * to 5000 ms to bind plus 15000 ms for the operation.
 */
private const val SERVICE_BIND_TIMEOUT = 5000L
private const val OPERATION_TIMEOUT = 15000L
/**
 * These codes fill the fourth field of a failed ServiceOperationResult.
 */
private const val ERROR_START_FAILED = "VPN_START_FAILED"
private const val ERROR_STOP_FAILED = "VPN_STOP_FAILED"
private const val ERROR_TIMEOUT = "VPN_OPERATION_TIMEOUT"

object VpnServiceClient {

    @JvmField
    var handler: ((Any?) -> Any?)? = null

    /**
     * createController runs only on the first read of scope, and the default lazy mode is
     * synchronized.
     */
    private val scopeHolder = lazy { createController() }
    val scope: ServiceController get() = scopeHolder.value

    /**
     * Shared timeout wrapper
     */
    private suspend fun runWithTimeout(
        id: String,
        errorCode: String,
        block: (IResultInterface) -> Unit
    ): ServiceOperationResult {
        // The timeout catch must stay before the Throwable catch, or timeouts would be reported as
        // errorCode instead of ERROR_TIMEOUT.
        return try {
            withTimeout(OPERATION_TIMEOUT) {
                callService(id, errorCode, block)
            }
        } catch (e: TimeoutCancellationException) {
            ServiceOperationResult(id, false, 0L, ERROR_TIMEOUT)
        } catch (e: Throwable) {
            ServiceOperationResult(id, false, 0L, errorCode)
        }
    }

    suspend fun startVpn(
        id: String,
        options: VpnOptions,
        notificationHandle: Long
    ): ServiceOperationResult {
        val controller = scope
        return runCatching {
            // This limit covers binding only, and the operation has its own OPERATION_TIMEOUT; a
            // timeout at either level yields ERROR_TIMEOUT.
            val (remote, error) = withTimeout(SERVICE_BIND_TIMEOUT) { controller.state.awaitRemote() }
            // The error from awaitRemote becomes the exception message, which getOrElse turns into
            // ERROR_START_FAILED.
            if (remote == null) throw Exception(error)
            // runWithTimeout catches every Throwable itself, so getOrElse below sees only a bind
            // timeout or a missing remote.
            runWithTimeout(id, ERROR_START_FAILED) { callback ->
                remote.startService(id, options, notificationHandle, callback)
            }
        }.getOrElse { e ->
            ServiceOperationResult(
                id,
                false,
                0L,
                if (e is TimeoutCancellationException) ERROR_TIMEOUT else ERROR_START_FAILED
            )
        }
    }

    suspend fun stopVpn(
        id: String
    ): ServiceOperationResult {
        val controller = scope
        return runCatching {
            // As in startVpn, a bind timeout gives ERROR_TIMEOUT and a missing remote gives
            // ERROR_STOP_FAILED.
            val (remote, error) = withTimeout(SERVICE_BIND_TIMEOUT) { controller.state.awaitRemote() }
            if (remote == null) throw Exception(error)
            runWithTimeout(id, ERROR_STOP_FAILED) { callback ->
                remote.stopService(id, callback)
            }
        }.getOrElse { e ->
            ServiceOperationResult(
                id,
                false,
                0L,
                if (e is TimeoutCancellationException) ERROR_TIMEOUT else ERROR_STOP_FAILED
            )
        }
    }

    suspend fun updateNotification(
        params: NotificationParams
    ): Result<Unit> {
        val controller = scope
        return runCatching {
            // Here the 5000 ms limit covers the remote call as well as the bind wait, and any
            // failure comes back as Result.failure.
            withTimeout(SERVICE_BIND_TIMEOUT) {
                val (remote, error) = controller.state.awaitRemote()
                if (remote == null) throw Exception(error)
                remote.updateNotificationParams(params)
            }
        }
    }

    suspend fun setEventListener(
        onEvent: EventCallback?
    ): Result<Unit> {
        // Buffers split byte chunks per event id until the last one arrives
        val activeMapStore = HashMap<String, MutableList<ByteArray>>()
        val controller = scope
        return runCatching {
            withTimeout(SERVICE_BIND_TIMEOUT) {
                val (remote, error) = controller.state.awaitRemote()
                if (remote == null) throw Exception(error)

                if (onEvent != null) {
                    // Each call builds a new map, so a replacing listener starts with empty
                    // buffers; passing null clears the remote listener.
                    val listener = ChunkedEventListener(activeMapStore, onEvent)
                    remote.setEventListener(listener)
                } else {
                    remote.setEventListener(null)
                }
            }
        }
    }

    suspend fun getRuntime(): Long {
        val controller = scope
        // Any failure, including a timeout, falls back to 0L and cannot be told apart from a real
        // runtime of zero.
        val runtime = runCatching {
            withTimeout(SERVICE_BIND_TIMEOUT) {
                val (remote, error) = controller.state.awaitRemote()
                if (remote == null) throw Exception(error)
                remote.getRunTime()
            }
        }.getOrNull()
        return runtime ?: 0L
    }

    suspend fun setEnabled(enabled: Boolean): Result<Unit> {
        val controller = scope
        return runCatching {
            withTimeout(SERVICE_BIND_TIMEOUT) {
                val (remote, error) = controller.state.awaitRemote()
                if (remote == null) throw Exception(error)
                remote.setEnabled(enabled)
            }
        }
    }

    suspend fun registerAction(key: String, callback: EventCallback): Result<Unit> {
        // Buffers split byte chunks per event id until the last one arrives; the service may send
        // them from several threads.
        val chunks = HashMap<String, MutableList<ByteArray>>()
        val controller = scope
        return runCatching {
            withTimeout(SERVICE_BIND_TIMEOUT) {
                val (remote, error) = controller.state.awaitRemote()
                if (remote == null) throw Exception(error)
                // For id "x", chunk a then chunk b with isLast set are joined in that order and
                // the entry is removed, so a later "x" starts afresh; null data is stored as an
                // empty array.
                remote.send(key, object : IEventInterface.Stub() {
                    override fun onEvent(id: String, data: ByteArray?, isLast: Boolean) = synchronized(chunks) {
                        val chunkList = chunks.getOrPut(id) { ArrayList() }
                        chunkList.add(data ?: byteArrayOf())
                        if (isLast) {
                            callback.invoke(chunkList.joinChunks())
                            chunks.remove(id)
                        }
                    }
                })
            }
        }
    }
}
