package app.dispatchers

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * The coroutine contexts background work runs on.
 */
object DefaultDispatchers {
    val ioContext: Lazy<CoroutineContext> = lazy { Dispatchers.IO }
}
