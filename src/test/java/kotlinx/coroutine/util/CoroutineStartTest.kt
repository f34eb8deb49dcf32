/*
 * Tests helpers in CoroutineExceptions and CoroutineStarters that start a suspend block and report
 * its outcome to a completion. Done records every resumeWith result, so single() shows the
 * completion was resumed exactly once. NoThread throws on any dispatch. A test that uses it either
 * proves the block ran without being dispatched, or makes dispatch fail on purpose. fn reshapes
 * suspend lambdas with a receiver into the untyped two-argument form the helpers take. The
 * file-level suppressions give access to the internal ScopeCoroutine.
 */
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER", "UNCHECKED_CAST")

package kotlinx.coroutine.util

import kotlin.coroutines.*
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.*
import org.junit.Test

class CoroutineStartTest {
    private class Done(override val context: CoroutineContext = EmptyCoroutineContext) : Continuation<Any?> {
        val results = mutableListOf<Result<Any?>>()
        override fun resumeWith(result: Result<Any?>) { results += result }
    }

    private object NoThread : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) = throw IllegalStateException()
    }

    /**
     * A suspend lambda with a receiver is, at run time, a function of receiver and continuation;
     * the cast exposes that shape.
     */
    private fun fn(block: suspend String.() -> Any?) = block as (Any?, Any?) -> Any?

    @Test
    fun startHelpersReportAndRethrowStartFailures() {
        val done = Done()
        CoroutineExceptions.startCoroutineCancellable(fn { length }, "abc", done, null)
        assertEquals(3, done.results.single().getOrNull())

        val failed = Done(NoThread)
        // Under NoThread the start dispatches and fails. The exception is rethrown, and the same
        // instance is also handed to the completion.
        val thrown = runCatching { CoroutineExceptions.startCoroutine(suspend { 1 }.createCoroutineUnintercepted(failed), failed) }
        assertTrue(thrown.exceptionOrNull() is IllegalStateException)
        assertSame(thrown.exceptionOrNull(), failed.results.single().exceptionOrNull())
    }

    @Test
    fun startersRunBlockAtOnceAndHandFailuresOn() {
        val local = ThreadLocal<String>()
        // The context element sets local to "inside" only while the block runs. local is null
        // again afterwards, and NoThread shows no dispatch happened.
        val done = Done(NoThread + local.asContextElement("inside"))
        CoroutineStarters.startCoroutineUndispatched(fn { this + local.get() }, "run ", done)
        assertEquals("run inside", done.results.single().getOrNull())
        assertNull(local.get())

        val failing = Done()
        // A block that throws right away reports the exception to the completion instead of
        // throwing it to the caller.
        CoroutineStarters.startCoroutineUndispatched(fn { error("bad") }, "", failing)
        assertEquals("bad", failing.results.single().exceptionOrNull()?.message)

        // When the block finishes without suspending, runBlockOrSuspend returns its value directly
        // (3 for "abc") and rethrows its exception as thrown.
        assertEquals(3, CoroutineStarters.runBlockOrSuspend(ScopeCoroutine(EmptyCoroutineContext, Done()), "abc", fn { length }))
        val thrown = runCatching { CoroutineStarters.runBlockOrSuspend(ScopeCoroutine(EmptyCoroutineContext, Done()), "", fn { error("x") }) }
        assertEquals("x", thrown.exceptionOrNull()?.message)
    }
}
