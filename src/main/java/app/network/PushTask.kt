package app.network

import app.account.AccountRepository
import app.coroutine.CoroutineTasks
import com.syredor.app.ui.webview.WebViewActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Background work the main screen starts: kind 1 trims the image cache (on every resume), kind 3
 * refreshes the server configuration (at most once a day, on the first create).
 */
class PushTaskLambda(val target: Any?, val continuation: Any?, val kind: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            1 -> clearImageTargetCacheBlock(target as WebViewActivity)(scope)
            else -> CoroutineTasks(3, null, target as AccountRepository).execute()
        }
    }
}
