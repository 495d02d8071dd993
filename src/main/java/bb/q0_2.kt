package bb

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Holds the default dispatcher under the app's name. */
object q0_2 {
    @JvmField
    val a: CoroutineDispatcher = Dispatchers.Default
}
