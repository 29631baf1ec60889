/*
 * Stores a context as a chain whose nodes each hold their newest element, with everything added
 * earlier on the left, ending in a plain element. Lookups and removal walk from the newest node
 * leftwards, and fold visits the oldest element first. Addition goes through ContextFolder, which
 * also orders the rebuilt chain. Equality and hashing ignore element order.
 */
package coroutines.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext

class CombinedContext(
    private val element: CoroutineContext.Element,
    private val left: CoroutineContext
) : CoroutineContext, Serializable {

    /**
     * Returns this for an empty argument; otherwise folds each element of the argument into this
     * chain, so a later element replaces one with the same key.
     */
    override fun plus(context: CoroutineContext): CoroutineContext {
        if (context === EmptyCoroutineContext) {
            return this
        } else {
            return context.fold(this, ContextFolder(1)) as CoroutineContext
        }
    }

    // Equal when both hold the same number of elements and every element of this one is in the other
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CombinedContext) {
            return false
        }

        var outer: CombinedContext? = other
        // Starts at 2 because the innermost node holds two elements; e.g. CombinedContext(C,
        // CombinedContext(B, A)) takes one step and ends at 3.
        var actualSize: Int = 2

        while (true) {
            var next: CoroutineContext? = outer!!.left

            outer = next as? CombinedContext

            if (outer == null) {
                break
            }

            actualSize++
        }

        // Looks up each element of the given chain in other by key, down to the final left, which
        // is cast to an element.
        var containsAll = containsAll@{ context: CombinedContext ->
            var inner: CombinedContext? = context

            while (true) {
                var currentElement: CoroutineContext.Element = inner!!.element

                if (other[currentElement.key] != currentElement) {
                    break
                }

                var currentLeft: CoroutineContext = inner.left

                if (currentLeft !is CombinedContext) {
                    var left_ : CoroutineContext.Element = currentLeft as CoroutineContext.Element

                    return@containsAll other[left_.key] == left_
                } else {
                    inner = currentLeft
                }
            }

            false
        }

        var outer2: CombinedContext? = this
        var thisSize: Int = 2

        while (true) {
            var next2: CoroutineContext? = outer2!!.left

            outer2 = next2 as? CombinedContext

            if (outer2 == null) {
                var containsElements: Boolean = actualSize == thisSize && containsAll(this)

                return containsElements
            }

            thisSize++
        }
    }

    /**
     * Returns the left of the node whose element has the key; otherwise rebuilds from the changed
     * left, returning this itself when nothing was removed and just the element when only it
     * remains.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        var found: CoroutineContext.Element? = element.get(key)

        if (found != null) {
            return left
        } else {
            var newLeft: CoroutineContext = left.minusKey(key)

            if (newLeft === left) {
                return this
            } else {
                return if (newLeft === EmptyCoroutineContext || newLeft === kotlin.coroutines.EmptyCoroutineContext) {
                    element
                } else {
                    CombinedContext(element, newLeft)
                }
            }
        }
    }

    override fun hashCode(): Int {
        // A sum does not depend on element order, which keeps it consistent with equals.
        return left.hashCode() + element.hashCode()
    }

    override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R {
        // Folds the left part first, so the newest element is applied last.
        return operation(left.fold(initial, operation), element)
    }

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        var combined: CombinedContext = this

        while (true) {
            var found = combined.element.get(key)

            if (found != null) {
                return found
            } else {
                var left: CoroutineContext = combined.left

                if (left is CombinedContext) {
                    combined = left
                } else {
                    return left.get(key)
                }
            }
        }
    }

    override fun toString(): String {
        // Lists elements in fold order, e.g. "[A, B]" for CombinedContext(B, A).
        return "[${fold("", ContextFolder(0))}]"
    }
}
