package app.concurrent

import app.network.AppLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import util.Extensions

/**
 * Launches [block]; a failure is logged instead of reaching the scope's handler.
 */
fun CoroutineScope.launchSafely(block: suspend CoroutineScope.() -> Unit): Job = launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AppLogger.logError(Extensions.logTag(this@launchSafely), "Background task failed", e)
    }
}
