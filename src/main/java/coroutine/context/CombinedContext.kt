/*
 * Immutable left-leaning list of coroutine context elements, where each node holds one element and
 * everything added before it. Lookup walks from the newest node toward the oldest. Removal
 * rebuilds only the nodes in front of the removed element.
 */
package coroutine.context

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

class CombinedContext(
    val left: CoroutineContext,
    val element: Element
) : CoroutineContext, Serializable {
    override fun <E : Element> get(key: Key<E>): E? {
        // A loop rather than recursion keeps stack depth constant however long the chain is.
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(left.fold(initial, operation), element)
    override fun minusKey(key: Key<*>): CoroutineContext {
        // Only this node's element is dropped, and left is returned whole.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // Identity checks return this unchanged when the key is absent, and collapse to a bare
            // element when nothing else remains.
            newLeft === left -> this
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(newLeft, element)
        }
    }
    /**
     * Counts elements, with a non-combined left counting as one. For ((a, b), c) the result is 3.
     */
    private fun size(): Int = when (left) {
        is CombinedContext -> left.size() + 1
        else -> 2
    }
    override fun equals(other: Any?): Boolean =
        this === other || other is CombinedContext && other.size() == size() && run {
            var cur = this
            while (true) {
                if (other[cur.element.key] != cur.element) return@run false
                val next = cur.left
                if (next is CombinedContext) cur = next else {
                    // The innermost left is cast to Element, which holds for chains built only
                    // from elements.
                    val last = next as Element
                    return@run other[last.key] == last
                }
            }
            @Suppress("UNREACHABLE_CODE")
            true
        }
    override fun hashCode(): Int = left.hashCode() + element.hashCode()
    /**
     * fold visits the oldest element first, so a chain of a, b, c prints "[a, b, c]".
     */
    override fun toString(): String = "[" + fold("") { acc, element ->
        if (acc.isEmpty()) element.toString() else "$acc, $element"
    } + "]"
}
