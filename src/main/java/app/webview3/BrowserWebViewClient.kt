/*
 * Keeps a WebView's loading state and outgoing navigation in Rx streams. Any page start or loadUrl
 * call pushes true into loadingSubject, and a finished page whose url matches the view's current
 * url pushes false. WebEventHandler kind 1 turns that false into a jsReadySubject signal, and kind
 * 0 then drains jsQueue. Navigation requests from the view model reach openUrl, which opens a
 * Custom Tab, binding the service through CustomTabsConnection when no client is held, or hands
 * the url to an external app. A finished load at a different normalized url than the previous one
 * triggers a session migration five seconds later.
 */
package app.webview3

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsSession
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import app.bridge.ThunkAction
import app.disposables.DisposableBag
import app.lock2.IntentUtils
import app.network.AppLogger
import app.network.UnknownNetworkError
import app.util.CommonUtils
import app.webview2.InputAwareWebView
import com.syredor.app.R
import java.util.ArrayList
import java.util.Scanner
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.TimeUnit
import util.Extensions

class BrowserWebViewClient(
    val viewModel: WebViewModel,
    @JvmField val webView: InputAwareWebView,
) : WebViewClient() {

    var onCloseCallback: (() -> Unit)? = null
    /**
     * Delegates to the onCloseCallback property, so reading or writing pageListener reads or
     * writes that same callback.
     */
    var pageListener by ::onCloseCallback

    /**
     * Url of the previous onPageFinished call; it is null until the first finish, so the first
     * page never triggers a reload.
     */
    private var lastUrl: String? = null

    /**
     * Carries the error code and description of every main-frame load failure.
     */
    val errorSubject = CommonUtils.createDWithName<Pair<Int, CharSequence?>>("create(...)")
    /**
     * A BehaviorSubject, so the kind 0 handler can read the current loading state; true while a
     * page loads, false once it has finished.
     */
    val loadingSubject = BehaviorSubject.create<Boolean>()
    /**
     * Fires when a finished page's normalized url differs from the previous one; init delays it
     * and runs the account migration.
     */
    val reloadSubject = PublishSubject.create<Unit>()
    val disposables by lazy { DisposableBag() }

    fun disposables() = disposables
    val jsReadySubject = CommonUtils.createBWithName<Unit>("create(...)")
    val pageFinishedSubject = CommonUtils.createDWithName<Unit>("create(...)")

    /** The page's loading states (false once a page has finished loading), for the activity. */
    val events get() = loadingSubject.hide()

    /**
     * Pairs of script and callback; each jsReadySubject signal drains them in insertion order, but
     * only while loading is false.
     */
    val jsQueue = ConcurrentLinkedQueue<Pair<String, (Any?) -> Any?>>()

    var customTabsClient: CustomTabsClient? = null
    var customTabsSession: CustomTabsSession? = null

    /**
     * One connection is reused for every bind, and it carries the action to run once connected.
     */
    private val serviceConnection = CustomTabsConnection(owner = this)

    /**
     * Handler kinds: 3 for navigation, 4 for refresh (which closes the screen), 0 to drain
     * scripts, 1 for loading state, 2 for migration; every subscription is added to disposables.
     */
    init {
        errorSubject.hide()
        pageFinishedSubject.hide()
        viewModel.navigationEvents.subscribe(WebEventHandler(this, 3)::invoke).also { Extensions.addTo(it, disposables) }
        viewModel.refreshEvents.subscribe(WebEventHandler(this, 4)::invoke).also { Extensions.addTo(it, disposables) }
        jsReadySubject.subscribe(WebEventHandler(this, 0)::invoke).also { Extensions.addTo(it, disposables) }
        loadingSubject.subscribe(WebEventHandler(this, 1)::invoke).also { Extensions.addTo(it, disposables) }
        // The delay shifts each signal by five seconds without merging them, so two signals in
        // quick succession run the migration twice.
        reloadSubject.delay(5, TimeUnit.SECONDS)
            .subscribe(WebEventHandler(this, 2)::invoke).also { Extensions.addTo(it, disposables) }
    }

    /** Loads [url] in the web view (the name the main screen calls it by). */
    fun loadUrl(url: String) = loadUrl2(url)

    /**
     * Emitting true first keeps queued scripts waiting until this load finishes.
     */
    fun loadUrl2(url: String) {
        AppLogger.logInfo("c", "in loadUrl($url)")
        loadingSubject.onNext(true)
        webView.loadUrl(url)
    }

    /**
     * Opens [url] in a Custom Tab when [openInCustomTab] is set, binding the
     * Custom Tabs service first if no client is connected yet; otherwise opens
     * it in an external app.
     */
    fun openUrl(url: String, openInCustomTab: Boolean) {
        val context: Context = webView.context
        if (openInCustomTab) {
            val action = ThunkAction(context, this, url)
            if (customTabsClient != null) {
                action()
            } else {
                // First asks for the default Custom Tabs provider; if there is none, every app
                // that can view the url is offered as a candidate.
                var packageName = CustomTabsClient.getPackageName(context, null, false)
                if (packageName == null) {
                    val browseIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    // MATCH_ALL also returns activities that are not marked as default.
                    val queryIntentActivities: List<ResolveInfo> = context.packageManager
                        .queryIntentActivities(browseIntent, PackageManager.MATCH_ALL)
                    val packagesSupportingCustomTabs: MutableList<String> = ArrayList()
                    for (info in queryIntentActivities) {
                        packagesSupportingCustomTabs.add(info.activityInfo.packageName)
                    }
                    // With ignoreDefault set, any listed package that supports Custom Tabs may be
                    // chosen.
                    packageName = CustomTabsClient.getPackageName(context, packagesSupportingCustomTabs, true)
                }
                if (packageName == null) {
                    openInExternalApp(context, url)
                } else {
                    // Both values must be set before binding, because the connection callback
                    // requires appContext and runs the pending action.
                    serviceConnection.pendingAction = action
                    serviceConnection.appContext = context.applicationContext
                    require(packageName.isNotEmpty()) { "Service Intents must be explicit" }
                    // The library binds "android.support.customtabs.action.CustomTabsService" in
                    // that package (BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY) and hands the
                    // connection the application context it checks for on connecting.
                    CustomTabsClient.bindCustomTabsService(context, packageName, serviceConnection)
                }
            }
        } else {
            openInExternalApp(context, url)
        }
        // Runs on every branch, even when the tab opens later once the service connects.
        webView.clearHistory()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        AppLogger.logInfo("c", "in onPageFinished($url)")
        // Urls are compared after normalization, so urls that normalize to the same value do not
        // trigger a reload.
        lastUrl?.let {
            if (url != null && IntentUtils.normalizeUrl(url) != IntentUtils.normalizeUrl(it)) {
                reloadSubject.onNext(Unit)
            }
        }
        lastUrl = url
        // If another load has already started (a redirect, for example), the view's url differs,
        // so loading stays true and no finish is emitted.
        if (url != view?.url) {
            CommonUtils.logConcatenated("Still loading another url (", webView.url, "c")
        } else {
            view?.visibility = View.VISIBLE
            loadingSubject.onNext(false)
            pageFinishedSubject.onNext(Unit)
        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        AppLogger.logInfo("c", "in onPageStarted($url)")
        loadingSubject.onNext(true)
        super.onPageStarted(view, url, favicon)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (request.isForMainFrame) {
            val errorCode = error.errorCode
            val description = error.description
            val failingUrl = request.url?.toString()
            // The six listed codes are still emitted below but are not logged as exceptions; any
            // other code is logged.
            if (errorCode != -11 && errorCode != -2 && errorCode != -8 && errorCode != -7 && errorCode != -6
                && errorCode != -5
            ) {
                val throwable = UnknownNetworkError(errorCode, description)
                AppLogger.logException(throwable, "c", Throwable("$errorCode($description) $failingUrl"))
            }
            errorSubject.onNext(Pair(errorCode, description))
        }
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        val errorResponseContent = errorResponse.data?.let {
            // The "\A" delimiter makes the whole stream one token; an empty body gives "[empty
            // content]", a null body "[no content]", and use closes the stream.
            Scanner(it).use { s -> s.useDelimiter("\\A").run { if (hasNext()) next() else "[empty content]" } }
        } ?: "[no content]"
        AppLogger.logInfo(
            "c",
            "HTTP error: ${request.method} ${request.url}: ${errorResponse.statusCode} ${errorResponse.reasonPhrase}: $errorResponseContent"
        )
    }

    /**
     * Returning true cancels the WebView load; requestUrlLoad sends the url back through
     * navigationEvents to openUrl.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        val viewModel = viewModel
        AppLogger.logInfo("e", "in shouldOverrideUrlLoading: url=$url")
        // Only the category with ordinal 1 stays in the WebView; all others are handed to the view model.
        when (viewModel.classifyUrl(url).ordinal) {
            1 -> return false
            2 -> {
                viewModel.requestUrlLoad(url)
                return true
            }
            else -> {
                viewModel.requestUrlLoad(url)
                return true
            }
        }
    }

    companion object {
        /**
         * NEW_TASK lets a non-Activity context start the intent; if no app can handle it, a toast
         * is shown and the error logged.
         */
        fun openInExternalApp(context: Context, url: String) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    context.getString(R.string.toast_no_app_can_handle_this_url),
                    Toast.LENGTH_LONG
                ).show()
                AppLogger.logError("c", "No activity to handle this intent was found", e)
            }
        }
    }
}
