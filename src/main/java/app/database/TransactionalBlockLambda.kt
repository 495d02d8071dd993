/*
 * Runs a TransactionRequiredLambda inside a new context built from the caller's dispatcher, a
 * TransactionElement wrapping that dispatcher, and a thread-local element tied to the owner's
 * threadLocal. It then resumes resultContinuation with the block's return value.
 */
package app.database

import bb.CoroutineScope
import coroutines.withContext
import threading.ThreadLocalContextElement
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

class TransactionalBlockLambda(
    val owner: AccountRepository,
    val resultContinuation: Continuation<Any?>,
    val block: TransactionRequiredLambda
) {
    suspend fun invoke(scope: CoroutineScope) {
        // The !! throws NullPointerException when the scope's context has no dispatcher, which the
        // transaction element needs.
        val interceptor = scope.coroutineContext[ContinuationInterceptor]!!
        // The transaction context is built on the dispatcher alone, not on the caller's whole context.
        val coroutineContext = interceptor + TransactionElement(interceptor)
        val returnValue =
            withContext(coroutineContext + ThreadLocalContextElement(coroutineContext, owner.threadLocal)) {
                block.invoke(this)
            }
        resultContinuation.resumeWith(Result.success(returnValue))
    }
}
