/*
 * Drives the web view client's shouldOverrideUrlLoading with synthetic main-frame requests and
 * records which activities each link starts. Web-app URLs stay in the view. Other links go to an
 * external browsable intent, or to a Custom Tab once the in-app browser preference is set and a
 * package serves Custom Tabs. The Custom Tab case needs the browser activity, the service filter
 * and the bind mapping registered before navigating.
 */
package app.compose

import app.bridge.MainScreen
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsSessionToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web app stays in the web view; other links open in a Custom Tab or another app. */
@RunWith(RobolectricTestRunner::class)
class ExternalLinksTest : MainScreen() {


    /** A browser's Custom Tabs service, as the browser app would serve it. */
    class BrowserTabs : CustomTabsService() {
        /**
         * This is set by warmup, so the test can tell that the screen bound the service and warmed
         * it up.
         */
        var warmedUp = false
        override fun warmup(flags: Long) = true.also { warmedUp = true }
        override fun newSession(token: CustomTabsSessionToken) = true
        override fun mayLaunchUrl(token: CustomTabsSessionToken, url: Uri?, extras: Bundle?, others: MutableList<Bundle>?) = true
        override fun extraCommand(name: String, args: Bundle?): Bundle? = null
        override fun updateVisuals(token: CustomTabsSessionToken, bundle: Bundle?) = true
        override fun requestPostMessageChannel(token: CustomTabsSessionToken, origin: Uri) = false
        /**
         * Only warmup, newSession, mayLaunchUrl and updateVisuals succeed. The message,
         * relationship and file hooks refuse, because the tab launch needs none of them.
         */
        override fun postMessage(token: CustomTabsSessionToken, message: String, extras: Bundle?) = RESULT_FAILURE_DISALLOWED
        override fun validateRelationship(token: CustomTabsSessionToken, relation: Int, origin: Uri, extras: Bundle?) = false
        override fun receiveFile(token: CustomTabsSessionToken, uri: Uri, purpose: Int, extras: Bundle?) = false
    }

    /**
     * Returns the client's answer: false means the web view loads the URL itself, and true means
     * the app took it elsewhere. idle() runs afterwards so that any started activity is recorded
     * before the caller reads it.
     */
    private fun navigate(url: String): Boolean {
        val webView = screen.webView!!
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request).also { idle() }
    }

    @Test
    fun webAppStaysOtherLinksLeave() {
        open()
        signIn()
        val activity = shadowOf(screen)
        // An app URL with a query and a fragment still counts as the web app, and nothing is
        // started.
        assertFalse(navigate("${server.appUrl}?u=u1000#inbox"))
        assertEquals(null, activity.nextStartedActivity)

        // Without the in-app browser (and with no Custom Tabs browser), links go to another app.
        assertTrue(navigate("https://example.org/news"))
        // The external intent must be a browsable ACTION_VIEW with the exact URL and
        // FLAG_ACTIVITY_NEW_TASK set.
        val external = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/news", external.action to external.dataString)
        assertTrue(external.hasCategory(Intent.CATEGORY_BROWSABLE) && external.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // This link is on the same server as the app but outside its path, so it also leaves the
        // web view.
        assertTrue(navigate("${server.baseUrl}/help/faq"))
        assertEquals("${server.baseUrl}/help/faq", activity.nextStartedActivity.dataString)

        // With the in-app browser on, a browser that serves Custom Tabs shows the link in a tab.
        settings.prefs.edit().putBoolean("inapp_browser_enabled", true).commit()
        // This component is the Custom Tabs service that the browser package exposes. A separate
        // Main activity handles the links themselves.
        val browser = ComponentName("org.example.browser", "org.example.browser.Tabs")
        val packages = shadowOf(context.packageManager)
        packages.addActivityIfNotPresent(ComponentName("org.example.browser", "org.example.browser.Main"))
        // A browsable VIEW filter for http and https makes Main resolve as a browser for the
        // article URL.
        packages.addIntentFilterForActivity(ComponentName("org.example.browser", "org.example.browser.Main"),
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https"); addDataScheme("http") })
        packages.addServiceIfNotPresent(browser)
        // Matching the Custom Tabs service action makes the package discoverable as a Custom Tabs
        // provider.
        packages.addIntentFilterForService(browser, IntentFilter("android.support.customtabs.action.CustomTabsService"))
        val tabs = Robolectric.buildService(BrowserTabs::class.java).create().get()
        // Binding to that action in the browser package returns the BrowserTabs binder, so the
        // session the screen opens runs against the service above.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
            Intent("android.support.customtabs.action.CustomTabsService").setPackage("org.example.browser"), browser, tabs.onBind(Intent()))

        assertTrue(navigate("https://example.org/article"))
        // The tab launch is read from the application context's started activities, not from the
        // screen's.
        val tab = shadowOf(context).nextStartedActivity
        assertEquals("https://example.org/article", tab.dataString)
        // A session extra means the intent was built from a bound Custom Tabs session, not as a
        // plain VIEW intent.
        assertTrue(tab.extras!!.containsKey(CustomTabsIntent.EXTRA_SESSION))
        assertEquals(CustomTabsIntent.SHOW_PAGE_TITLE, tab.getIntExtra(CustomTabsIntent.EXTRA_TITLE_VISIBILITY_STATE, 0))
        assertTrue(tabs.warmedUp)
    }
}
