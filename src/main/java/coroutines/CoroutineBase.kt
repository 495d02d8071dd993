/*
 * Base for a coroutine that is both a job and its own completion continuation. Construction links
 * it to the parent job found in the given context. start chooses how the body runs from the
 * StartMode ordinal: through CoroutineStarter, not at all, through startCoroutine, or undispatched
 * on the calling thread. When the body ends, resumeWith turns the Result into a job state. The
 * final state reaches onStateCompleted, which passes failures to onFailed and values to
 * onCompleted for subclasses to override.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutines

import failures.DependencyException
import startup.CoroutineStarter
import threadcontext.ThreadContextSwitch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlin.coroutines.startCoroutine

public abstract class CoroutineBase(
    parentContext: CoroutineContext,
    active: Boolean
) : BaseJob(active), Continuation<Any?>, CoroutineContextOwner {
    init {
        // The cast allows null, so a context without a job element attaches no parent.
        attachParent(parentContext[JobElementKey.KEY] as JobElement?)
    }

    /**
     * The body's context includes this coroutine itself, on top of the parent's elements.
     */
    public final override val context: CoroutineContext = parentContext + this

    public final override val coroutineContext: CoroutineContext get() = context

    final override fun onStateCompleted(state: Any?) {
        if (state is CompletedWithError) {
            // The handled flag counts as true only when the stored field equals 1.
            onFailed(state.cause, CompletedWithError.HANDLED.get(state) == 1)
            return
        }
        onCompleted(state)
    }

    public open fun onFailed(cause: Throwable, handled: Boolean) {}

    public open fun onCompleted(value: Any?) {}

    public fun start(start: StartMode, receiver: CoroutineBase, block: Function2<Any?, Any?, Any?>) {
        when (start.ordinal) {
            0 -> startConcurrent(receiver, block)
            // This ordinal returns without running the block.
            1 -> return
            2 -> @Suppress("UNCHECKED_CAST") (block as suspend Any?.() -> Any?).startCoroutine(receiver, this)
            3 -> startUndispatched(receiver, block)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    private fun startConcurrent(receiver: CoroutineBase, block: Function2<Any?, Any?, Any?>) {
        CoroutineStarter.startDefault(block, receiver, this)
    }

    private fun startUndispatched(receiver: CoroutineBase, body: Function2<Any?, Any?, Any?>) {
        // Runs the block in the current thread until its first suspension
        val completion = probeCoroutineCreated(this)
        val result = try {
            val context = completion.context
            // The thread context is switched for the body and restored in finally, even when the
            // body throws.
            val oldState = ThreadContextSwitch.update(context, null)
            try {
                probeCoroutineResumed(completion)
                body.invoke(receiver, completion)
            } finally {
                ThreadContextSwitch.restore(context, oldState)
            }
        } catch (e: Throwable) {
            // A WrappingException is unwrapped, so completion receives the underlying cause.
            val exception = if (e is WrappingException) e.wrapped else e
            completion.resumeWith(Result.failure(exception))
            return
        }
        // A suspended body completes later through its own resumption. Otherwise the returned
        // value completes it now.
        if (result !== COROUTINE_SUSPENDED) {
            completion.resumeWith(Result.success(result))
        }
    }

    final override fun resumeWith(result: Result<Any?>) {
        val exception = result.exceptionOrNull()
        // A failure is stored as CompletedWithError with handled false, and a success value is
        // stored as is.
        val state = completeWithState(if (exception != null) CompletedWithError(exception, false) else result.getOrNull())
        // While completeWithState reports PENDING, afterResume is skipped.
        if (state === JobStateMarkers.PENDING) return
        afterResume(state)
    }

    /** Message used when this coroutine is cancelled. */
    public final override val nameString: String
        get() = "${javaClass.simpleName} was cancelled"

    final override fun reportException(exception: DependencyException) {
        // Reported exceptions are handled with this coroutine's full context.
        ExceptionHandling.handle(exception, context)
    }
}
