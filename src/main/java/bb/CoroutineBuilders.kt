/*
 * Static wrappers over launch, withContext, runBlocking and async; each block receives the running
 * CoroutineScope as a plain argument.
 */
package bb

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** kotlinx.coroutines' builders in the static form the app calls them; flags is the default-argument mask. */
object CoroutineBuilders {
    /**
     * A null context falls back to EmptyCoroutineContext, so only the scope's own context applies;
     * flags is never read.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend (CoroutineScope) -> Any?, flags: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext) { block(this) }

    @JvmStatic
    suspend fun withContext(context: CoroutineContext, block: suspend (CoroutineScope) -> Any?): Any? =
        kotlinx.coroutines.withContext(context) { block(this) }

    /**
     * Blocks the calling thread until the block finishes, then returns its result.
     */
    @JvmStatic
    fun <T> blockOn(block: suspend CoroutineScope.() -> T): T = kotlinx.coroutines.runBlocking(block = block)

    @JvmStatic
    fun <T> startAsync(scope: CoroutineScope, context: CoroutineContext, block: suspend CoroutineScope.() -> T): Deferred<T> =
        scope.async(context, block = block)
}
