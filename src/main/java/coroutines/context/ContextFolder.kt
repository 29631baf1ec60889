/*
 * Supplies the two folding steps used by CombinedContext: joining element strings for toString,
 * and adding one element at a time during plus. Each call receives the previous call's result, so
 * a fold builds the string or the context step by step.
 */
package coroutines.context

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.ContinuationInterceptor

// Mode 0 builds the string form of a context; any other mode adds an element to the
// accumulated context, keeping the continuation interceptor as the outermost element.
class ContextFolder(private val mode: Int) : (Any, Any) -> Any {

    override fun invoke(acc: Any, element: Any): Any {
        when (mode) {
            0 -> {
                var text : String = acc as String
                var item : CoroutineContext.Element = element as CoroutineContext.Element

                // The first element gets no separator, so the text never starts with a comma.
                text = if (text.length == 0) {
                    item.toString()
                } else {
                    "$text, $item"
                }

                return text
            }
            else -> {
                var context : CoroutineContext = acc as CoroutineContext
                var added : CoroutineContext.Element = element as CoroutineContext.Element

                var result : CoroutineContext = added
                // Removing the key first lets the added element replace an older one with the same
                // key.
                var removed : CoroutineContext = context.minusKey(added.key)

                // If either empty object is all that remains, the added element stands alone.
                if (removed !== EmptyCoroutineContext && removed !== kotlin.coroutines.EmptyCoroutineContext) {
                    var interceptor : ContinuationInterceptor? = removed[ContinuationInterceptor]

                    result = if (interceptor == null) {
                        CombinedContext(added, removed)
                    } else {
                        var rest = removed.minusKey(ContinuationInterceptor)

                        if (rest === EmptyCoroutineContext || rest === kotlin.coroutines.EmptyCoroutineContext) {
                            CombinedContext(interceptor, result)
                        } else {
                            CombinedContext(interceptor, CombinedContext(added, rest))
                        }
                    }
                }

                return result
            }
        }
    }
}
