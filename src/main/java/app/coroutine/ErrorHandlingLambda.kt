/*
 * A three-argument suspend lambda with two behaviours chosen by `mode`: mode 0 calls
 * `NotificationRepository.handle`, and mode 1 calls `PlayServicesManager.checkPlayServices`.
 * `invoke` builds a fresh instance bound to the continuation passed as its third argument, then
 * starts it. `invokeSuspend` uses `label` to tell a first start (0) from a resume (1), and throws
 * for any other value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

class ErrorHandlingLambda(
    val mode: Int,
    var param: Any?,
    continuation: Continuation<Any?>?
) : SuspendLambda(3, continuation), Function3<Any?, Any?, Any?, Any?> {

    var label: Int = 0

    /**
     * The second argument is never read. The first is read only in mode 1, while mode 0 reuses
     * this instance's `param`.
     */
    override fun invoke(first: Any?, second: Any?, third: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        val continuation = third as Continuation<Any?>
        if (mode == 0) {
            return ErrorHandlingLambda(0, param as NotificationRepository, continuation)
                .invokeSuspend(Result.success(Unit))
        }
        val lambda = ErrorHandlingLambda(1, null, continuation)
        lambda.param = first as PlayServicesManager
        return lambda.invokeSuspend(Result.success(Unit))
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (mode == 0) {
            val suspendFlag = COROUTINE_SUSPENDED
            val currentLabel = this.label
            if (currentLabel == 0) {
                result.getOrThrow()
                // The label is set before the call, so that a later resume lands in the label-1
                // branch.
                this.label = 1
                val repository = param as NotificationRepository
                val outcome = repository.handle(this)
                if (outcome === suspendFlag) {
                    return suspendFlag
                }
            } else if (currentLabel != 1) {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            } else {
                // On resume, a failure is rethrown. Otherwise mode 0 discards the repository's
                // value and returns Unit.
                result.getOrThrow()
            }
            return Unit
        }

        val suspendFlag = COROUTINE_SUSPENDED
        val currentLabel = this.label
        if (currentLabel == 0) {
            result.getOrThrow()
            this.label = 1
            val manager = param as PlayServicesManager
            val result = manager.checkPlayServices(this)
            return if (result === suspendFlag) suspendFlag else result
        } else if (currentLabel != 1) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // Mode 1 returns the resumed value of `checkPlayServices` unchanged.
        return result.getOrThrow()
    }
}
