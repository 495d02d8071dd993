/*
 * The shared pool for CPU-bound work, with at least two threads.
 */
package concurrent

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val DefaultDispatcher: CoroutineDispatcher = Dispatchers.Default
