/*
 * Stores the resume state for `StateStore.step`, including an owner store, two untyped values and
 * a StepResult. On resume it records the Result, sets the sign bit of `label` while keeping its
 * lower bits, and re-enters `helper.step(null, this)`.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class UnitStateContinuation(
    val helper: StateStore,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var label: Int = 0
    var owner: StateStore? = null
    var stateA: Any? = null
    var stateB: Any? = null
    var stateC: StepResult? = null

    var result: Any? = null

    override fun invokeSuspend(out: Result<Any?>): Any? {
        this.result = out
        this.label = this.label or Int.MIN_VALUE
        return helper.step(null, this)
    }
}
