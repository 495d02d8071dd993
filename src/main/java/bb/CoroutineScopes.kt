/*
 * Cancels the scope's Job; throws if the scope has none.
 */
package bb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

object CoroutineScopes {
    @JvmStatic
    fun cancel(scope: CoroutineScope) = scope.cancel()
}
