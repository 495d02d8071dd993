/*
 * Opens WebViewActivity from the launcher intent against a JmapServer loaded with sample mail, and
 * checks how the activity sets up its WebView. The server's configurator JSON is parsed with the
 * app's Moshi and stored first, which decides the URL loaded. The test then calls onPageFinished
 * itself and idles the main looper.
 */
package com.syredor.app.application

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.bridge.WebAppInterface
import com.syredor.jmap.models.core.Configurator
import com.syredor.app.ui.webview.WebViewActivity
import mailserver.JmapServer
import mailserver.MailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenStartTest {
    /**
     * Each test instance has its own server, which stop closes after the test.
     */
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))

    @After
    fun stop() = server.close()

    /**
     * The launcher opens the main screen on the web app of the stored endpoint (the stand-in),
     * with the "app" bridge attached; once the page has loaded, the web view shows and the queued
     * device-id script reaches the page.
     */
    @Test
    fun launcherOpensTheWebAppWithTheBridge() {
        val app = RuntimeEnvironment.getApplication() as SyredorApplication
        val settings = app.component().preferenceProvider.get()
        settings.internalConfigData = app.moshi().get().adapter(Configurator::class.java)
            .fromJson(server.store.configuratorJson(server.baseUrl))!!
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WebViewActivity::class.java.name, launch.component!!.className)

        val activity = Robolectric.buildActivity(WebViewActivity::class.java, launch.addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        val webView = activity.webView!!
        val shadow = shadowOf(webView as WebView)
        // The light theme travels as a query parameter on the app URL.
        assertEquals("${server.appUrl}?theme=light", shadow.lastLoadedUrl)
        assertTrue(shadow.getJavascriptInterface("app") is WebAppInterface)
        assertTrue(webView.settings.userAgentString.endsWith(" Syredor/android/1.0/35"))
        assertEquals(View.INVISIBLE, webView.visibility)
        // Each entry is a pair whose first part is the script text, held until the page finishes.
        val queue = activity.webViewClient.jsQueue
        assertTrue(queue.any { it.first == "FM.deviceId = '${settings.deviceId}';" })

        activity.webViewClient.onPageFinished(webView, webView.url)
        // The visibility change and the queue flush only show once the main looper runs posted
        // work.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, webView.visibility)
        assertTrue(queue.isEmpty())
        // Flushing evaluates the queued scripts; the last one run is expected to define FMNative.
        assertTrue(shadow.lastEvaluatedJavascript.startsWith("FMNative = {"))
    }
}
