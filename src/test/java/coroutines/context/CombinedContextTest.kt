/*
 * Checks a CombinedContext from this package against the coroutine context rules: finding elements
 * by key after plus, removing them with minusKey, and equality, hash and toString. Every test
 * builds its contexts from the same Job field, so assertSame can prove that the very element comes
 * back. CoroutineName compares by value, so a new name works as an expected value.
 */
package coroutines.context

import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Test

class CombinedContextTest {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own Job to compare by
     * identity.
     */
    private val job = Job()

    @Test
    fun plusReplacesSameKeyAndKeepsTheInterceptorLast() {
        // Starting from name a and Default, adding job and then name b replaces a by its key, so
        // three elements remain.
        val context = CombinedContext(CoroutineName("a"), Dispatchers.Default) + job + CoroutineName("b")
        assertEquals(CoroutineName("b"), context[CoroutineName])
        assertSame(job, context[Job])
        assertSame(Dispatchers.Default, context[ContinuationInterceptor])
        // The added element goes in front of the rest; the interceptor stays the head, folded last.
        val elements = context.fold(listOf<Any>()) { acc, element -> acc + element }
        assertEquals(listOf(job, CoroutineName("b"), Dispatchers.Default), elements)
    }

    @Test
    fun minusKeyCollapsesToTheBareElement() {
        val name = CoroutineName("a")
        // Taking one of two elements away gives the other element itself, not a context that wraps
        // it.
        assertSame(name, CombinedContext(name, job).minusKey(Job))
        val two = CombinedContext(name, CombinedContext(job, Dispatchers.Default))
        // Removing the middle Job from three elements leaves a two-element context equal to name
        // plus Default.
        assertEquals(CombinedContext(name, Dispatchers.Default), two.minusKey(Job))
        // A key that no element has gives back the same instance.
        assertSame(two, two.minusKey(kotlinx.coroutines.CoroutineExceptionHandler))
    }

    @Test
    fun equalsIgnoresOrderButNotContent() {
        val name = CoroutineName("a")
        val ab = CombinedContext(name, CombinedContext(job, Dispatchers.Default))
        // The same three elements as ab, nested in another order.
        val ba = CombinedContext(Dispatchers.Default, CombinedContext(name, job))
        assertEquals(ab, ba)
        assertEquals(ab.hashCode(), ba.hashCode())
        assertNotEquals(ab, CombinedContext(CoroutineName("b"), CombinedContext(job, Dispatchers.Default)))
        // A subset is not equal even though each of its elements matches.
        assertNotEquals(ab, CombinedContext(name, job))
        // The second constructor argument is printed first, so the string runs opposite to the
        // argument order.
        assertEquals("[CoroutineName(a), $job]", CombinedContext(job, name).toString())
    }
}
