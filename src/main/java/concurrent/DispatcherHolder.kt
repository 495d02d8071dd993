package concurrent

import kotlinx.coroutines.CoroutineScope

/**
 * The application's coroutine scope, on the default dispatcher.
 */
object DispatcherHolder {
    @JvmStatic
    val instance: CoroutineScope = ScopeFactory.create(DefaultDispatcher)
}
