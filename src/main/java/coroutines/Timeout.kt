/*
 * runWithTimeout rounds the duration up to whole milliseconds and schedules the timeout. It uses
 * the context's interceptor when that is a TimeoutScheduler, and the default scheduler otherwise.
 * The scheduled handle is disposed once the TimeoutCoroutine completes, and the block then starts
 * undispatched.
 */
package coroutines

import undispatched.UndispatchedStarter
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Runs [block] in a [TimeoutCoroutine] that is cancelled once [timeout] has elapsed.
 * A non-positive [timeout] throws [CoroutineTimeoutException] right away.
 */
public suspend fun <T> runWithTimeout(timeout: Duration, block: suspend CoroutineContextOwner.() -> T): T {
    // Round up to whole milliseconds
    val timeoutMillis = if (timeout.isPositive()) {
        (timeout + 999999L.toDuration(DurationUnit.NANOSECONDS)).inWholeMilliseconds
    } else {
        0L
    }
    if (timeoutMillis <= 0L) {
        throw CoroutineTimeoutException("Timed out immediately", null)
    }
    return suspendCoroutineUninterceptedOrReturn { uCont ->
        val coroutine = TimeoutCoroutine(timeoutMillis, uCont)
        var scheduler: TimeoutScheduler? = null
        val element = coroutine.continuation.context[ContinuationInterceptor]
        if (element is TimeoutScheduler) {
            scheduler = element
        }
        val handle = (scheduler ?: DefaultTimeouts.SCHEDULER)
            .scheduleTimeout(coroutine.timeMillis, coroutine, coroutine.context)
        // Disposing on completion means a block that finishes early does not leave its timeout
        // scheduled.
        coroutine.addCompletionHandler(true, HandleDisposer(handle, 0))
        // The block's result is returned directly, or COROUTINE_SUSPENDED if it suspended, as
        // suspendCoroutineUninterceptedOrReturn requires.
        UndispatchedStarter.startOrReturn(coroutine, false, coroutine, block)
    }
}
