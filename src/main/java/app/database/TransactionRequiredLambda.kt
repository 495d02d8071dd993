/*
 * Runs a suspend block only when the calling coroutine's context carries a TransactionElement, and
 * otherwise fails with IllegalStateException.
 */
package app.database

import bb.CoroutineScope

class TransactionRequiredLambda(val block: suspend () -> Any?) {
    suspend fun invoke(scope: CoroutineScope): Any? {
        if (scope.coroutineContext[TransactionElement.Key] == null) {
            throw IllegalStateException("Expected a TransactionElement in the CoroutineContext but none was found.")
        }
        return block()
    }
}
