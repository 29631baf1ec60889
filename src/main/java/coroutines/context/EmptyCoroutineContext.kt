/*
 * Represents a context with no elements: adding to it returns the other context, lookups find
 * nothing, and removal and folding change nothing. Its hash code of zero adds nothing to a
 * CombinedContext sum.
 */
package coroutines.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

object EmptyCoroutineContext : CoroutineContext, Serializable {

    override fun plus(context: CoroutineContext): CoroutineContext {
        return context
    }

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        return null
    }

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        return this
    }

    override fun hashCode(): Int {
        return 0
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        return initial
    }

    override fun toString(): String {
        return "EmptyCoroutineContext"
    }
}
