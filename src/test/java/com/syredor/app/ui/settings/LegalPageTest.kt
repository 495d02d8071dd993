/*
 * Inflates R.xml.device_settings without any activity, takes the intent of its "legal" entry and
 * starts LegalActivity with it. Checks that the page's WebView loads the bundled about.html as the
 * content view's first child and, under the night qualifier, sets forceDark to FORCE_DARK_ON.
 */
package com.syredor.app.ui.settings

import android.webkit.WebSettings
import androidx.preference.PreferenceManager
import com.syredor.app.R
import com.syredor.app.ui.settings.device.about.LegalActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The legal page, opened from the device settings' "legal" entry (its intent in
 * device_settings.xml).
 */
@RunWith(RobolectricTestRunner::class)
class LegalPageTest {
    private fun openFromSettings(): LegalActivity {
        val app = RuntimeEnvironment.getApplication()
        // A null root builds the screen from the XML alone, so the intent under test is the one
        // the XML declares.
        val screen = PreferenceManager(app).inflateFromResource(app, R.xml.device_settings, null)
        val intent = screen.findPreference<androidx.preference.Preference>("legal")!!.intent!!
        return Robolectric.buildActivity(LegalActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheBundledAboutPage() {
        val page = openFromSettings()
        assertEquals("file:///android_asset/www/about.html", shadowOf(page.getWebView()).lastLoadedUrl)
        // The WebView must be the first child of android.R.id.content, that is, the page's whole
        // content view.
        assertEquals(page.getWebView(), page.findViewById<android.view.View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) })
    }

    @Test
    @Config(qualifiers = "night")
    fun followsTheSystemDarkMode() {
        @Suppress("DEPRECATION")
        assertEquals(WebSettings.FORCE_DARK_ON, openFromSettings().getWebView().settings.forceDark)
    }
}
