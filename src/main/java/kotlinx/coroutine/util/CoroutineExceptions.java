/*
 * Starts coroutines through their interceptor, so the first step runs on the dispatcher chosen by
 * the continuation's context, resuming it with Unit via resumeCancellableWith. If creating,
 * intercepting or resuming throws, the completion is resumed with that failure and the same
 * throwable then propagates to the caller. Both the coroutine's waiter and the starter therefore
 * see the error. startCoroutineCancellable first builds the coroutine from a two-argument block
 * and a receiver, with an optional cancellation callback.
 */
package kotlinx.coroutine.util;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlinx.coroutines.internal.DispatchedContinuationKt;

import kotlin.ResultKt;
import kotlin.Unit;

public abstract class CoroutineExceptions {
    public static final void startCoroutine(Continuation continuation, Continuation completion) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(continuation);
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, null);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    public static final void startCoroutineCancellable(Function2 block, Object receiver, Continuation completion, Function1 onCancellation) {
        try {
            Continuation intercepted = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block, receiver, completion));
            DispatchedContinuationKt.resumeCancellableWith(intercepted, Unit.INSTANCE, onCancellation);
        } catch (Throwable th) {
            resumeWithException(completion, th);
        }
    }

    /**
     * When mask has the 4 bit set, as in mask 4 or 6, onCancellation is replaced by null before
     * delegating; with mask 0 the passed callback is kept.
     */
    public static /* synthetic */ void startCoroutineCancellable$default(
            Function2 block, Object receiver, Continuation completion,
            Function1 onCancellation, int mask,
            Object marker
    ) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    // Resumes the completion with the failure, then rethrows it.
    private static final void resumeWithException(Continuation completion, Throwable th) {
        completion.resumeWith(ResultKt.createFailure(th));
        // sneakyThrow never returns; the throw keyword here only tells the compiler that this path
        // ends.
        throw sneakyThrow(th);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
        // unchanged.
        throw (T) thrown;
    }
}
