/*
 * Receives the Custom Tabs service bound by BrowserWebViewClient.openUrl, stores the client and a
 * new session on the owner, then runs the stored action once.
 */
package app.webview3

import android.content.ComponentName
import android.content.Context
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsServiceConnection
import app.bridge.ThunkAction

/** Custom Tabs service connection; stores the connected client and session on [owner]. */
class CustomTabsConnection(val owner: BrowserWebViewClient) : CustomTabsServiceConnection() {
    var pendingAction: ThunkAction? = null
    var appContext: Context? = null

    override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) = with(owner) {
        // Throws IllegalStateException if no context was set; openUrl always sets it before
        // binding.
        appContext ?: error("Custom Tabs Service connected before an applicationcontext has been provided.")
        owner.customTabsClient = client
        client.warmup(0)
        // The session is null when creation fails.
        owner.customTabsSession = client.newSession(null)
        pendingAction?.invoke()
        // Cleared after running, so a later reconnect does not repeat the action.
        pendingAction = null
    }

    /**
     * Clearing the client makes the next openUrl bind the service again.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        owner.customTabsClient = null
        owner.customTabsSession = null
    }
}
