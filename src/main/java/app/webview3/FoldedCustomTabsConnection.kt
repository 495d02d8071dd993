package app.webview3

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import app.bridge.ThunkAction
import app.customtabs.CryptoInfoAdapter
import app.tabcallback.SessionCallback
import app.tabservice.TabsService
import app.tabservice.TabsServiceProxy
import io.sentry.hints.i_2
import io.sentry.s4_2

/** Custom Tabs service connection; stores the connected client and session on [owner]. */
/**
 * The Custom Tabs service connection as it stood with the library's internals folded in (its
 * binder proxy and session callback). CustomTabsConnection now extends the Custom Tabs library's
 * own CustomTabsServiceConnection; this copy is kept unchanged, out of the build.
 */
class FoldedCustomTabsConnection(val owner: BrowserWebViewClient) : ServiceConnection {
    var pendingAction: ThunkAction? = null
    var appContext: Context? = null

    override fun onServiceConnected(name: ComponentName, service: IBinder?) = with(owner) {
        // openUrl sets appContext just before binding; a connection without it fails here.
        appContext ?: error("Custom Tabs Service connected before an applicationcontext has been provided.")
        // Use the in-process interface when available, otherwise wrap the remote binder.
        val client: TabsService? = if (service == null) {
            null
        } else {
            val local = service.queryLocalInterface(TabsService.DESCRIPTOR)
            if (local is TabsService) {
                local
            } else {
                TabsServiceProxy().apply { remote = service }
            }
        }
        // The client is stored even if session creation fails, so openUrl skips binding from then
        // on.
        val customTabsClient = s4_2(client, name)
        owner.customTabsClient = customTabsClient
        // Failures here are ignored, and session creation is still attempted.
        try {
            (client as TabsServiceProxy).prepare()
        } catch (_: RemoteException) {
        }
        val callback = SessionCallback(i_2(26))
        val created = try {
            (client as TabsServiceProxy).createSession(callback)
        } catch (_: RemoteException) {
            false
        }
        // The session is null when creation returns false or throws RemoteException.
        owner.customTabsSession = if (created) {
            CryptoInfoAdapter(6, callback, customTabsClient.j as ComponentName)
        } else {
            null
        }
        // The action queued by openUrl runs once, so a later reconnect does not repeat it.
        pendingAction?.invoke()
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
