package tasks

import app.jobs.NotificationJob
import app.webview2.WebViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Hands the notifications cached for the current user to the page (NotificationJob kind 1).
 */
class ViewModelTask(val viewModel: WebViewModel, val continuation: Any?, val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        NotificationJob(kind, null, 0, null, null, viewModel).run(scope)
    }
}
