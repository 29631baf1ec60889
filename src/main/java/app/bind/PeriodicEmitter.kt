/*
 * Emits one tick immediately, then one every second, and stops only when the collecting coroutine
 * is cancelled.
 */
package app.bind

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class PeriodicEmitter(private val collector: FlowCollector<Unit>) {
    suspend operator fun invoke() {
        delay(0L)
        collector.emit(Unit)
        while (true) {
            delay(1000L)
            collector.emit(Unit)
        }
    }
}
