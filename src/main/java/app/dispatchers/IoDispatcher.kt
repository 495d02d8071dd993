package app.dispatchers

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** The dispatcher for blocking I/O. */
object IoDispatcher {
    @JvmStatic
    val instance: CoroutineDispatcher get() = Dispatchers.IO
}
