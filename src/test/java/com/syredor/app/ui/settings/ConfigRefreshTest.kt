/*
 * Checks that starting the main screen downloads the configuration from the URL stored under
 * configurator_url, applies its endpoint and stamps configuratorUpdated, skips the download while
 * that stamp is under a day old, and keeps the bundled configuration when the download fails. Each
 * start writes the server's apiUrl and the configurator URL into the settings, builds
 * WebViewActivity, then idles the main looper so work the refresh posted has finished before
 * anything is asserted. The server's own call log counts the downloads.
 */
package com.syredor.app.ui.settings

import android.content.Intent
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.errorstate.ErrorStateActivity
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
import org.robolectric.shadows.ShadowLooper

/**
 * The main screen's first create runs the daily configuration refresh (CoroutineTasks mode 3)
 * against the JMAP stand-in's /mobile/config.json; the page then opens on the downloaded endpoint.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigRefreshTest {
    /**
     * One server per test instance, because JUnit makes a new instance for each test method; stop
     * closes it after each test.
     */
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    /**
     * A getter rather than a stored value, so every read reaches the application Robolectric built
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings get() = app.component().preferenceProvider.get()

    @After
    fun stop() = server.close()

    private fun startMain(configUrl: String): WebViewActivity {
        settings.apiUrl = server.apiUrl
        // commit() writes synchronously, so the URL is already stored when the activity reads it
        // during setup.
        settings.prefs.edit().putString("configurator_url", configUrl).commit()
        // setup() drives create, start and resume; idling the main looper then runs what those
        // steps posted.
        return Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup().get()
            .also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Only requests for /mobile/config.json count, so other calls the main screen makes to the
     * server do not change the totals.
     */
    private fun configCalls() = server.calls.count { it.path == "/mobile/config.json" }

    @Test
    fun theConfigurationIsFetchedOnceADayAndTheMainScreenUsesIt() {
        // First start: one download, an endpoint built from the server's base URL, a stamp less
        // than 60,000 ms old, and a page loaded from that endpoint.
        val main = startMain(server.configuratorUrl)
        assertEquals(1, configCalls())
        assertEquals("${server.baseUrl}/mail/", settings.activeEndpoint.appUrl)
        assertTrue(System.currentTimeMillis() - settings.configuratorUpdated < 60_000)
        assertTrue(shadowOf(main.webView).lastLoadedUrl.startsWith("${server.baseUrl}/mail/"))

        // A second start in the same test finds a fresh stamp, so the count stays at 1.
        startMain(server.configuratorUrl)
        assertEquals(1, configCalls())

        // Moving the stamp back 86,400,000 ms (24 hours) makes the next start treat the refresh as
        // due, so the count reaches 2.
        settings.configuratorUpdated = System.currentTimeMillis() - 86_400_000L
        startMain(server.configuratorUrl)
        assertEquals(2, configCalls())
    }

    /** A downloaded minimum above this version (1) sends the same start to the error page. */
    @Test
    fun aDownloadedMinimumAboveThisVersionOpensTheErrorPage() {
        // A second server whose configuration has one endpoint and an Android minimum of 2, which
        // is above this build's version.
        val newer = JmapServer(MailStore("""{"configurator": {"endpoints": [{"name": "production",
            "appUrl": "{base}/mail/", "isRestricted": false, "urlPrefix": ""}], "minVersion": {"Android": 2}}}"""))
        try {
            val main = startMain(newer.configuratorUrl)
            // Drains every started intent until none is left, because the error page need not be
            // the first activity started; the whole list becomes the assertion message.
            val opened = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
            assertTrue(opened.toString(), ErrorStateActivity::class.java.name in opened)
        } finally {
            newer.close()
        }
    }

    @Test
    fun aFailedDownloadKeepsTheBundledConfigurationAndTriesAgain() {
        // A path on the same server that is not the configuration file, so the download fails.
        startMain("${server.baseUrl}/mobile/missing.json")
        assertEquals("https://app.provider.example/mail/", settings.activeEndpoint.appUrl)
        // The stamp stays at 0, far more than a day old, so the next start is due to download
        // again.
        assertEquals(0L, settings.configuratorUpdated)
    }
}
