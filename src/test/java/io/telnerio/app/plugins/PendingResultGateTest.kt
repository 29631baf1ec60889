/*
 * Tests PendingResultGate, which wraps a MethodChannel.Result together with a delivery check. The
 * recording result adds one string to answers for each call it gets, so each test sees exactly
 * what got through. The tests require that only the first completion counts, that invalidate
 * completes without forwarding anything, and that a refused completion is dropped.
 */
package io.telnerio.app.plugins

import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Test

class PendingResultGateTest {
    private val answers = mutableListOf<String>()
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) { answers += "success $result" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error $errorCode" }
        override fun notImplemented() { answers += "notImplemented" }
    }

    @Test
    fun firstCompletionWins() {
        val gate = PendingResultGate(result, { true })
        gate.success(1)
        gate.error("E", null, null)
        gate.notImplemented()
        assertEquals(listOf("success 1"), answers)
    }

    @Test
    fun invalidateCountsAsCompletion() {
        val gate = PendingResultGate(result, { true })
        gate.invalidate()
        gate.success(1)
        assertEquals(emptyList<String>(), answers)
    }

    @Test
    fun refusedDeliveryIsDroppedAndStillCompletes() {
        var deliver = false
        val gate = PendingResultGate(result, { deliver })
        gate.error("E", null, null)
        // Turning delivery back on does not reopen the gate, because the refused error already
        // completed it.
        deliver = true
        gate.success(2)
        assertEquals(emptyList<String>(), answers)
    }
}
