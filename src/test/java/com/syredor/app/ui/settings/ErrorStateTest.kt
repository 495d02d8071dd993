/*
 * Each test stores a Configurator made of the current bundled endpoint plus an Android minimum,
 * starts WebViewActivity, and looks among its started intents for ErrorStateActivity. When one is
 * found, the error page is built from that intent and checked for its texts, image, hidden retry
 * button and a back press that does not finish it. A supported version instead gets the Play
 * services dialog on the first start but not on the second. The error page set up from a bare
 * intent must throw.
 */
package com.syredor.app.ui.settings

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.errorstate.ErrorStateActivity
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.jmap.models.core.Configurator
import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The main screen opens the error page when the stored configuration asks for a newer
 * version than this one (BuildConfig.VERSION_CODE 1); a Play services status that is not usable
 * is told in a dialog, once until it recovers.
 */
@RunWith(RobolectricTestRunner::class)
class ErrorStateTest {
    private val app get() = RuntimeEnvironment.getApplication() as SyredorApplication

    /**
     * Returns the intent that started the error page, or null when the main screen started none;
     * the sequence drains started intents until the shadow returns null.
     */
    private fun startMain(minVersion: Long): Intent? {
        val settings = app.component().preferenceProvider.get()
        // Reuses the bundled endpoint, so only the minimum version differs from the bundled
        // configuration.
        val bundled = settings.activeEndpoint
        settings.internalConfigData = Configurator(listOf(bundled), mapOf("Android" to minVersion))
        val main = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup().get()
        ShadowLooper.idleMainLooper()
        return generateSequence { shadowOf(main).nextStartedActivity }
            .firstOrNull { it.component?.className == ErrorStateActivity::class.java.name }
    }

    @Test
    fun anUnsupportedVersionShowsTheErrorPage() {
        // A minimum of 2 is above this build's version 1, so the error page must open.
        val started = startMain(minVersion = 2)
        assertNotNull(started)
        // Built from the captured intent, so the page gets whatever extras the main screen put in
        // it.
        val page = Robolectric.buildActivity(ErrorStateActivity::class.java, started).setup().get()
        assertEquals(app.getString(R.string.version_unsupported_error_title), page.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals(app.getString(R.string.version_unsupported_error_detail), page.findViewById<TextView>(R.id.detail_text).text.toString())
        assertNotNull(page.findViewById<ImageView>(R.id.image_view).drawable)
        // This error hides the retry button.
        assertEquals(View.GONE, page.findViewById<View>(R.id.retry_button).visibility)
        // Back does not leave it for the page behind
        page.onBackPressedDispatcher.onBackPressed()
        // After the back press the page is still not finishing.
        assertFalse(page.isFinishing)
    }

    @Test
    fun aSupportedVersionOpensThePageAndMissingPlayServicesAreToldOnce() {
        // A minimum of 1 equals this version, so no error page opens, but the Play services dialog
        // appears.
        assertNull(startMain(minVersion = 1))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(app.getString(R.string.google_play_services_dialog_title), shadowOf(dialog).title.toString())
        // Clears the last dialog, so the next check sees only dialogs from the second start.
        ShadowAlertDialog.reset()
        assertNull(startMain(minVersion = 1))
        // The second start in the same test shows no dialog, because the unusable status was
        // already reported.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    /**
     * Setup from a bare intent must end in ClassCastException; the test fails if setup succeeds or
     * throws anything else.
     */
    @Test(expected = ClassCastException::class)
    fun theErrorPageNeedsItsStyle() {
        Robolectric.buildActivity(ErrorStateActivity::class.java, Intent(app, ErrorStateActivity::class.java)).setup()
    }
}
