/*
 * Runs a suspend block from a blocking caller: the block is wrapped with a completion object,
 * started undispatched in a new coroutine that carries the scope's interceptor, and the caller
 * then waits on that completion. Its stored state decides the outcome: an f1_2 state is reported
 * as not yet completed, a p_2 state rethrows its held exception, and any other state is unwrapped
 * by f0_2.l and returned.
 */
package app.util2

import app.coroutine.SuspendTask
import app.network.PushTaskLambda
import bb.f0_2
import bb.f1_2
import bb.p_2
import bb.r1_2
import bb.x1_2
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers

class BlockingRunnerLambda(
    private val scope: CoroutineScope,
    private val block: suspend (CoroutineScope) -> Any?
) {
    fun run(): Any? {
        // A scope whose context holds no interceptor makes this non-null cast throw.
        val interceptor = scope.coroutineContext[ContinuationInterceptor] as ContinuationInterceptor
        val completion = f0_2.a()
        // UNDISPATCHED makes the block start on the calling thread and run there until its first
        // suspension.
        val start = CoroutineStart.UNDISPATCHED

        val pushTask: SuspendTask = SuspendTask(completion, block, null)

        val newContext = EmptyCoroutineContext + interceptor

        // Adds Dispatchers.Default only when the context has no interceptor and is not already
        // Dispatchers.Default.
        val context = if (newContext !== Dispatchers.Default &&
            newContext[ContinuationInterceptor] == null) newContext.plus(Dispatchers.Default) else newContext

        val defaultDispatch = CoroutineStart.DEFAULT

        val dispatcherCoroutine = x1_2(context, true)

        dispatcherCoroutine.V(start, dispatcherCoroutine, pushTask)

        // A value from f0_2.i is returned at once. Only an interruption repeats the wait, and the
        // state below is read only if completion.D() is already true.
        while (!completion.D()) {
            try {
                return f0_2.i(interceptor, PushTaskLambda(completion, null, 4))
            } catch (e: InterruptedException) {
                // Interrupted while blocking: keep waiting until the job has completed.
            }
        }

        val result = r1_2.c.get(completion)
        if (result is f1_2) {
            throw IllegalStateException("This job has not completed yet")
        }
        if (result is p_2) {
            throw result.a
        }

        return f0_2.l(result)
    }
}
