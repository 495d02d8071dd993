/*
 * Drives the "app" JavaScript interface of a running WebViewActivity: its showDeviceSettings
 * starts SyredorPreferenceActivity for a result, carrying screen and user extras. Each test
 * captures that request, builds the settings screen itself from the request's intent, and works
 * its entries: version summary, desktop-site switch, push dialog and advanced sub-screen with back
 * navigation. The settings screen's result goes back to the main screen through receiveResult, and
 * the resulting reload is checked. With no current user the call starts nothing.
 */
package com.syredor.app.ui.settings

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.bridge.WebAppInterface
import app.devicesettings.AdvancedSettingsFragment
import app.devicesettings.DeviceSettingsFragment
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The page's app.showDeviceSettings on the running main screen opens the device settings of
 * the signed-in user; what they change comes back to the main screen as the activity result.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication() as SyredorApplication

    /**
     * With signedIn false nothing is written, so the main screen starts with no current user; with
     * true, allUsers and currentUser are set to u1 before the activity is built, so it sees them
     * at create.
     */
    private fun main(signedIn: Boolean = true): ActivityController<WebViewActivity> {
        val settings = app.component().preferenceProvider.get()
        if (signedIn) {
            settings.allUsers = setOf(UserId("u1"))
            settings.currentUser = UserId("u1")
        }
        return Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup()
            .also { ShadowLooper.idleMainLooper() }
    }

    /**
     * Fetches the object the activity registered on its WebView under the name "app", so tests
     * call bridge methods directly as the page would.
     */
    private fun WebViewActivity.page() = shadowOf(webView).getJavascriptInterface("app") as WebAppInterface

    @Test
    fun thePageOpensTheSettingsAndADesktopSiteChangeReloadsIt() {
        val main = main().get()
        main.page().showDeviceSettings("{}")
        // The start is posted, so the looper must run before the request shows up.
        ShadowLooper.idleMainLooper()
        // Robolectric records the request instead of launching it; nextStartedActivityForResult
        // takes it off the queue.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(1, request.intent.getIntExtra("EXTRA_SCREEN", 0))
        assertEquals("u1", request.intent.getStringExtra("EXTRA_USER_ID"))

        // Building the screen from the exact request intent gives it the same EXTRA_SCREEN and
        // EXTRA_USER_ID the main screen sent.
        val screen = Robolectric.buildActivity(SyredorPreferenceActivity::class.java, request.intent).setup().get()
        ShadowLooper.idleMainLooper()
        // single() also fails the test if the activity added more than one fragment.
        val fragment = screen.supportFragmentManager.fragments.single() as DeviceSettingsFragment
        // The version summary is four lines; line one starts with the app name and a space, line
        // three with "Android ".
        val version = fragment.findPreference<Preference>("version_info")!!.summary.toString().lines()
        assertEquals(4, version.size)
        assertTrue(version[0].startsWith(app.getString(R.string.app_name) + " "))
        assertTrue(version[2].startsWith("Android "))

        // The click, the preference write and the activity result all happen synchronously, which
        // is why no looper idling comes before the checks.
        fragment.findPreference<SwitchPreferenceCompat>("request_desktop_site")!!.performClick()
        assertTrue(app.component().preferenceProvider.get().isRequestDesktopSiteEnabled)
        val result = shadowOf(screen)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(true, result.resultIntent.getBooleanExtra("require_refresh", false))

        // The page the user is on is loaded again, through the view model's URL rules.
        main.webView!!.loadUrl("https://app.provider.example/mail/?u=u1")
        // Hands the settings screen's result back to the main screen, as if it had finished.
        shadowOf(main).receiveResult(request.intent, result.resultCode, result.resultIntent)
        ShadowLooper.idleMainLooper()
        // The reload keeps the current URL and appends theme=light to its query: ?u=u1 becomes
        // ?u=u1&theme=light.
        assertEquals("https://app.provider.example/mail/?u=u1&theme=light", shadowOf(main.webView).lastLoadedUrl)
    }

    @Test
    fun pushInfoAndAdvancedOpenFromTheirEntries() {
        val main = main().get()
        main.page().showDeviceSettings("{}")
        ShadowLooper.idleMainLooper()
        // Same capture-and-build steps as the first test, without checking the request's extras.
        val screen = Robolectric.buildActivity(SyredorPreferenceActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        ShadowLooper.idleMainLooper()
        val fragment = screen.supportFragmentManager.fragments.single() as DeviceSettingsFragment

        fragment.findPreference<Preference>("push")!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val message = shadowOf(dialog).message.toString()
        // startsWith lets more text follow the two "nothing registered / nothing received" lines,
        // which are joined by a blank line.
        assertTrue(message, message.startsWith(app.getString(R.string.no_tokens_registered) + "\n\n" + app.getString(R.string.no_notifications_received)))

        fragment.findPreference<Preference>("advanced")!!.performClick()
        ShadowLooper.idleMainLooper()
        // The advanced entry replaces the fragment in settings_container, and the toolbar title
        // follows it.
        assertTrue(screen.supportFragmentManager.findFragmentById(R.id.settings_container) is AdvancedSettingsFragment)
        val toolbar = screen.findViewById<Toolbar>(R.id.settings_toolbar)
        assertEquals(app.getString(R.string.advanced_settings), toolbar.title)

        // Back (the toolbar's Up) returns to the device settings, and from there to the main screen.
        screen.onBackPressedDispatcher.onBackPressed()
        // The first back press pops the advanced fragment rather than finishing, so the device
        // settings title returns and the activity stays open.
        ShadowLooper.idleMainLooper()
        assertEquals(app.getString(R.string.device_settings_toolbar_title), toolbar.title)
        assertFalse(screen.isFinishing)
        // The navigation icon must exist, because the next line clicks the toolbar's only
        // ImageButton child; with the device settings on top, that click finishes the screen.
        assertNotNull(toolbar.navigationIcon)
        (0 until toolbar.childCount).map(toolbar::getChildAt).single { it is ImageButton }.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withNobodySignedInNothingOpens() {
        val main = main(signedIn = false).get()
        main.page().showDeviceSettings("{}")
        ShadowLooper.idleMainLooper()
        // With no current user, nothing is queued for a result, so the shadow returns null.
        assertNull(shadowOf(main).nextStartedActivityForResult)
    }
}
