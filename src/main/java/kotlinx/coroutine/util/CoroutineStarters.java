/*
 * Runs a suspending block with a receiver on the caller's thread instead of dispatching it.
 * startCoroutineUndispatched invokes the block directly with the completion's thread context
 * installed, then hands any immediate result or failure to the completion. runBlockOrSuspend
 * invokes the block with a scope coroutine as its continuation. It turns the outcome into a
 * returned value, a thrown cause, or the suspended marker while the block or its children are
 * still running.
 */
package kotlinx.coroutine.util;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CompletedExceptionally;
import kotlinx.coroutines.JobSupportKt;

import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.internal.ScopeCoroutine;
import kotlinx.coroutines.internal.ThreadContextKt;

import kotlin.ResultKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;

public abstract class CoroutineStarters {
    public static final void startCoroutineUndispatched(Function2 block, Object receiver, Continuation completion) {
        Continuation probeCompletion = DebugProbesKt.probeCoroutineCreated(completion);
        Object result;
        try {
            CoroutineContext context = completion.getContext();
            // The thread context elements of the completion's context are applied only for the
            // synchronous part of the block, and the finally restores them even if the block
            // throws.
            Object oldValue = ThreadContextKt.updateThreadContext(context, null);
            try {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, probeCompletion);
            } finally {
                ThreadContextKt.restoreThreadContext(context, oldValue);
            }
        } catch (Throwable th) {
            // Unlike the dispatched starters, a failure here is only delivered to the completion
            // and is not rethrown to the caller.
            probeCompletion.resumeWith(ResultKt.createFailure(th));
            return;
        }
        // The suspended marker means the block will resume the completion itself later, so
        // resuming it here as well would complete it twice.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return;
        }
        probeCompletion.resumeWith(result);
    }

    public static final Object runBlockOrSuspend(ScopeCoroutine scope, Object receiver, Function2 block) {
        Object state;
        try {
            state = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(receiver, scope);
        } catch (Throwable th) {
            // The failure is wrapped rather than thrown so that it passes through
            // makeCompletingOnce like a normal result.
            state = new CompletedExceptionally(th, false);
        }
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // Because of short-circuit evaluation, makeCompletingOnce runs only when the block did not
        // suspend. If the scope still has active children, it answers COMPLETING_WAITING_CHILDREN
        // and the caller also gets the suspended marker. Otherwise state now holds the final
        // state: a plain value is unboxed and returned, and a CompletedExceptionally has its cause
        // rethrown.
        if (state == suspended
                || (state = scope.makeCompletingOnce$kotlinx_coroutines_core(state)) == JobSupportKt.COMPLETING_WAITING_CHILDREN) {
            return IntrinsicsKt.getCOROUTINE_SUSPENDED();
        }
        if (!(state instanceof CompletedExceptionally)) {
            return JobSupportKt.unboxState(state);
        }
        throw sneakyThrow(((CompletedExceptionally) state).cause);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
