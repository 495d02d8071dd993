/*
 * A coroutine tied to a waiting thread: when it completes on another thread, that thread is
 * unparked so it can continue.
 */
package coroutines

import java.util.concurrent.locks.LockSupport
import kotlin.coroutines.CoroutineContext

public class ThreadBlockingCoroutine(
    context: CoroutineContext,
    @JvmField val blockedThread: Thread,
    @JvmField val eventLoop: BlockingEventLoop?
) : CoroutineBase(context, true) {

    public override fun afterCompletion(state: Any?) {
        // unpark a waiting thread if needed
        if (Thread.currentThread() != blockedThread)
            LockSupport.unpark(blockedThread)
    }
}
