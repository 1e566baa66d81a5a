/*
 * Checks the rules of this package's CombinedContext. A lookup returns the rightmost element with
 * the key, and fold visits elements left to right. minusKey returns the same object when the key
 * is absent. Equality and hashCode ignore element order, while toString lists the elements in
 * their order.
 */
package coroutine.context

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class CombinedContextTest {
    data class Name(val value: String) : AbstractCoroutineContextElement(Name) {
        companion object Key : CoroutineContext.Key<Name>
    }

    data class Id(val value: Int) : AbstractCoroutineContextElement(Id) {
        companion object Key : CoroutineContext.Key<Id>
    }

    object Absent : CoroutineContext.Key<Nothing>

    @Test
    fun combinedContextRules() {
        val old = CombinedContext(Name("old"), Id(1))
        /**
         * Holds old Name, Id 1 and new Name, so context[Name] must return the newest one.
         */
        val context = CombinedContext(old, Name("new"))

        assertEquals(Name("new"), context[Name])
        assertEquals(Id(1), context[Id])
        assertNull(context[Absent])
        assertEquals(listOf("Name(value=old)", "Id(value=1)", "Name(value=new)"), context.fold(listOf<String>()) { acc, e -> acc + e.toString() })

        /**
         * Removing an absent key returns the same instance, not a copy.
         */
        assertSame(old, old.minusKey(Absent))
        assertEquals(Name("old"), old.minusKey(Id))
        /**
         * Removing one of two elements leaves just the other element, whichever side the removed
         * one was on.
         */
        assertEquals(Name("x"), CombinedContext(Id(1), Name("x")).minusKey(Id))

        val swapped = CombinedContext(Id(1), Name("old"))
        /**
         * Swapped order still counts as equal, with the same hash; a different Id value does not.
         */
        assertEquals(old, swapped)
        assertEquals(old.hashCode(), swapped.hashCode())
        assertEquals(false, old == CombinedContext(Name("old"), Id(2)))
        assertEquals("[Name(value=old), Id(value=1)]", old.toString())
    }
}
