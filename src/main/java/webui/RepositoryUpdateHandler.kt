package webui

import app.network.AppLogger
import util.Extensions

/**
 * Handles the results of the account repository's updates for the main screen's view model
 * (kind 1): a failed update is logged.
 */
class RepositoryUpdateHandler(val viewModel: WebViewModel, val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        (value as Result<*>).exceptionOrNull()?.let {
            AppLogger.logError(Extensions.logTag(viewModel), "Repository update failed", it)
        }
        return Unit
    }
}
