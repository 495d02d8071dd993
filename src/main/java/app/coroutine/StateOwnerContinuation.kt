/*
 * Stores the resume state for `StateStore.update`, along with slots for a source store, a
 * PlayServicesManager and a flag. On resume it records the Result, sets the sign bit of `label`
 * while keeping its lower bits, and calls `owner.update(null, this)` again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class StateOwnerContinuation(
    val owner: StateStore,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {

    var label: Int = 0
    var source: StateStore? = null
    var result: Any? = null
    var target: PlayServicesManager? = null

    var flagged: Boolean = false

    override fun invokeSuspend(out: Result<Any?>): Any? {
        this.result = out
        this.label = this.label or Int.MIN_VALUE
        return owner.update(null, this)
    }
}
