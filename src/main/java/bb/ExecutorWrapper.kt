/*
 * Turns an executor into a dispatcher; closing the dispatcher shuts the executor down.
 */
package bb

import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ExecutorService

fun ExecutorWrapper(executor: ExecutorService): ExecutorCoroutineDispatcher = executor.asCoroutineDispatcher()
