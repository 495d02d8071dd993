/*
 * One function object per subscribed stream, whose kind picks the action: 3 opens a url, 0 runs
 * queued scripts, 1 reacts to loading changes, 2 migrates sessions, and any other kind closes the
 * screen. Kind 1 and kind 0 chain: a false loading value signals jsReadySubject, which drains the
 * queue. Every branch returns Unit.
 */
package app.webview3

import android.app.Activity
import app.messaging.TaskRunnable
import app.network.AppLogger
import app.push.cache.MigrateSessionUseCaseParams

/** Handlers subscribed by BrowserWebViewClient in its init; [kind] selects the action. */
class WebEventHandler(val owner: BrowserWebViewClient, val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        return with(owner) {
            when (kind) {
                // Urls under that prefix always open in a Custom Tab, whatever the in-app browser
                // preference.
                3  -> {val (url, openInCustomTab) = @Suppress("UNCHECKED_CAST") (value as Pair<String, Boolean>); openUrl(url, openInCustomTab || url.startsWith("https://www.webapp.example/_lite/"))}
                0 -> {
                    AppLogger.logInfo("c", "Execute JS Subject. WebViewLoading: ${loadingSubject.value}")
                    // Queued scripts only run once the page has finished loading.
                    if (loadingSubject.value != false) return Unit
                    // poll can still return null if another thread empties the queue after peek,
                    // so a null item is skipped; scripts are posted to the view's thread in queue
                    // order.
                    while (jsQueue.peek() != null) {
                        val item = jsQueue.poll()
                        if (item != null) {
                            val (js, callback) = item
                            AppLogger.logInfo("c", "Executing JS: $js")
                            webView.post(TaskRunnable(owner, js, callback, 4))
                        }
                    }
                }
                // Only false (load finished) signals jsReadySubject, which re-enters this handler
                // with kind 0.
                1  -> {val b = value as Boolean; AppLogger.logInfo("c", "WebViewLoading: $b (${webView.url}"); if(!b) jsReadySubject.onNext(Unit)}
                2 -> {
                    // Migrates every stored account against the current api url.
                    for (account in viewModel.repository.preferences.allUsers) {
                        viewModel.repository.migrateSession.get().migrateSessions(
                            MigrateSessionUseCaseParams(account, viewModel.repository.preferences.apiUrl)
                        )
                    }
                }
                else -> onCloseCallback?.invoke().also { (webView.context as Activity).moveTaskToBack(true) }
            }
            Unit
        }
    }
}
