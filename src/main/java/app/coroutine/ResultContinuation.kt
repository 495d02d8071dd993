/*
 * Holds the resume point and last result for `SuspendStep.execute`. On resume it stores the
 * Result, sets the sign bit of `label` while keeping its lower bits, and re-enters
 * `helper.execute(null, this)`.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ResultContinuation(
    val helper: SuspendStep,
    continuation: Continuation<Any?>?
) : ContinuationImpl(continuation) {

    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return helper.execute(null, this)
    }
}
