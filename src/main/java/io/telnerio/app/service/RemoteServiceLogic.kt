/*
 * Wraps remote service operations so each outcome reaches the caller's callback as a result or an
 * error code. executeInvokeAction sends a request string to Core.perform and decodes the response
 * into chunks. Any null, empty or undecodable response becomes VPN_RESULT_INVALID. executeStart
 * and executeStop run a suspend action and fold any throw into a failed Result. They then update
 * the run time kept in State, log one terminal line and report through the wrapped callback.
 */
package io.telnerio.app.service

import app.bind.AppHelper
import bind.ResultCodec
import io.telnerio.app.core.Core
import kotlinx.coroutines.TimeoutCancellationException

object RemoteServiceLogic {
    /**
     * Produces lines like op=stop id=abc state=failed err=VPN_STOP_FAILED; a null operationId is
     * printed as null.
     */
    private fun logTerminal(logger: (String) -> Unit, op: String, operationId: String?, success: Boolean, errorCode: String) {
        logger("op=$op id=$operationId state=${if (success) "success" else "failed"} err=$errorCode")
    }

    fun executeInvokeAction(result: String?, callback: ICallbackInterface) {
        val once = OnceActionCallback(callback)
        if (result == null) { once.onError("VPN_RESULT_INVALID"); return }
        try {
            Core.perform(result) { response ->
                try {
                    if (response == null) {
                        once.onError("VPN_RESULT_INVALID")
                    } else {
                        val chunks = ResultCodec.decodeChunks(response)
                        if (chunks.isEmpty()) {
                            once.onError("VPN_RESULT_INVALID")
                        } else {
                            // Each chunk is delivered in order; the last one is flagged as final.
                            val last = chunks.size - 1
                            chunks.forEachIndexed { index, value -> once.onResult(value, index == last) }
                        }
                    }
                } catch (_: Throwable) {
                    once.onError("VPN_RESULT_INVALID")
                }
            }
        } catch (_: Throwable) { once.onError("VPN_RESULT_INVALID") }
    }

    suspend fun executeStart(operationId: String?, runTime: Long, callback: IResultInterface, logger: (String) -> Unit = { AppHelper.logDebug(it) }, action: suspend () -> Result<Unit>) {
        val once = OnceResultCallback(callback)
        // Folding a thrown exception into Result.failure sends it through the same onFailure
        // branch as a returned failure.
        val result = try { action() } catch (error: Throwable) { Result.failure(error) }
        result
            .onSuccess {
                // A runTime of 0 is replaced by the current clock time; for example, 0 reports
                // System.currentTimeMillis(), while 1700 reports 1700 and stores it in State.
                val time = if (runTime == 0L) System.currentTimeMillis() else runTime
                State.setRunTime(time); logTerminal(logger, "start", operationId, true, "")
                once.onResult(operationId, true, time, "")
            }
            .onFailure { error ->
                val code = if (error is TimeoutCancellationException) "VPN_OPERATION_TIMEOUT" else "VPN_START_FAILED"
                logTerminal(logger, "start", operationId, false, code)
                once.onResult(operationId, false, 0, code)
            }
    }

    suspend fun executeStop(operationId: String?, callback: IResultInterface, logger: (String) -> Unit = { AppHelper.logDebug(it) }, cleanup: (() -> Unit)? = null, action: suspend () -> Result<Unit>) {
        val once = OnceResultCallback(callback)
        val result = try { action() } catch (error: Throwable) { Result.failure(error) }
        result
            .onSuccess {
                // cleanup runs before the run time in State is reset to 0.
                cleanup?.invoke(); State.setRunTime(0); logTerminal(logger, "stop", operationId, true, "")
                once.onResult(operationId, true, 0, "")
            }
            .onFailure { error ->
                val code = if (error is TimeoutCancellationException) "VPN_OPERATION_TIMEOUT" else "VPN_STOP_FAILED"
                logTerminal(logger, "stop", operationId, false, code)
                // A failed stop leaves State unchanged and reports the run time still stored
                // there.
                once.onResult(operationId, false, State.getRunTime(), code)
            }
    }
}
