package app.bind

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

class RetryCondition {
    // Retries up to ten times on exceptions, 200 ms apart
    suspend operator fun invoke(collector: FlowCollector<*>, throwable: Throwable, attempt: Long): Boolean {
        // Throwables that are not Exception subclasses, such as Error, are never retried.
        val isRetryable = attempt < 10 && throwable is kotlin.Exception
        if (isRetryable) {
            delay(200L)
            return true
        }
        return false
    }
}
