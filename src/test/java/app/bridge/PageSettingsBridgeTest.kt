/*
 * Runs the main screen and calls the page's bridge methods to check that setUserPreference writes
 * the signed-in user's notification settings. It also checks which settings screen each page call
 * starts, as shown by the intent it starts, and two values the bridge reports to the page.
 */
package app.bridge

import android.content.Intent
import com.syredor.app.ui.settings.SyredorPreferenceActivity
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * From the page: app.setUserPreference writes the user's settings (the privacy mode and
 * notification actions the notifications read), and the page opens the notification, device and
 * system settings.
 */
@RunWith(RobolectricTestRunner::class)
class PageSettingsBridgeTest : MainScreen() {
    /**
     * Each call takes the next started intent from the shadow, so the checks below must run in the
     * same order as the page calls.
     */
    private fun started(): Intent {
        idle()
        return shadowOf(screen).nextStartedActivity
    }

    @Test
    fun pageSetsPreferencesAndOpensSettings() {
        open()
        signIn()
        // The session object is read once before the writes; the checks read their values from it
        // after the writes.
        val user = settings.getSession(UserId("u1000"))
        page.setUserPreference("""{"key":"notification_private","value":true,"userId":"u1000"}""")
        page.setUserPreference("""{"key":"notification_action_1","value":"ARCHIVE","userId":"u1000"}""")
        page.setUserPreference("""{"key":"notification_action_2","value":["ARCHIVE"],"userId":"u1000"}""")
        assertTrue(user.notificationPrivate)
        assertEquals("ARCHIVE", user.notificationAction1)
        assertEquals("archive", user.notificationAction2) // a list is not stored: the default stays

        // The channel id is the user id joined to the page's channel name, u1000.calendar.
        page.showNotificationSettings("""{"channel":"calendar"}""")
        started().let {
            assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS", it.action)
            assertEquals("u1000.calendar", it.getStringExtra("android.provider.extra.CHANNEL_ID"))
            assertEquals(context.packageName, it.getStringExtra("android.provider.extra.APP_PACKAGE"))
        }
        // no channel, or a payload that does not parse: the app's notification settings
        page.showNotificationSettings()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started().action)
        // A payload that is not valid JSON falls back to the app's notification settings.
        page.showNotificationSettings("{")
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started().action)

        page.goSystemSettings()
        started().let {
            assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", it.action)
            assertEquals("package:${context.packageName}", it.dataString)
        }
        // The device settings screen receives the current user's id as an extra.
        page.showDeviceSettings("{}")
        started().let {
            assertEquals(SyredorPreferenceActivity::class.java.name, it.component!!.className)
            assertEquals("u1000", it.getStringExtra("EXTRA_USER_ID"))
        }
        assertTrue(page.supportsMultiUser())
        assertEquals("overlap", page.keyboardStyle())
    }
}
