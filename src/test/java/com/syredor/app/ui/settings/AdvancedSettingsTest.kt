/*
 * Checks the advanced settings screen, reached by clicking the advanced entry of
 * DeviceSettingsFragment inside SyredorPreferenceActivity. openAdvanced registers u1, stores the
 * staff flag under that user's zxcvbn preference, opens the activity on screen 1 for u1, and
 * returns the fragment that replaces the device settings after the click. Each test then changes
 * preferences through choose and reads back the settings, cookies, dialog, alarm or crash-reporter
 * attachments. reset clears the static logger fields and the global beforeSend callback that the
 * logging test sets.
 */
package com.syredor.app.ui.settings

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.cookies.CookieUtils
import app.devicesettings.AdvancedSettingsFragment
import app.devicesettings.DeviceSettingsFragment
import app.network.AppLogger
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.jmap.models.core.UserId
import io.sentry.Attachment
import io.sentry.Sentry
import io.sentry.SentryOptions
import logging.LogLevel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The advanced settings, reached from the device settings' "advanced" entry: the server
 * environment switch (cookies and API address move, then the app restarts), the logging level,
 * sending the logs and X-Ray. The debug options show only while a staff user is signed in.
 */
@RunWith(RobolectricTestRunner::class)
class AdvancedSettingsTest {
    /**
     * These are getters, not stored values, so each access reads the current application and asks
     * the component for the preferences again.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings get() = app.component().preferenceProvider.get()

    @After
    fun reset() {
        // Resetting the logger hooks and deleting the written log files means a later test starts
        // with none.
        AppLogger.breadcrumbMinLevel = null
        AppLogger.logWriter = null
        AppLogger.logDirectory.value.deleteRecursively()
        Sentry.getCurrentScopes().options.beforeSend = null
    }

    private fun openAdvanced(staff: Boolean): AdvancedSettingsFragment {
        settings.activeEndpoint // the main screen's start stores the bundled configuration
        settings.allUsers = setOf(UserId("u1"))
        // commit writes synchronously, so the flag is stored before the activity reads it.
        app.getSharedPreferences("user_settings_u1", Context.MODE_PRIVATE).edit().putBoolean("zxcvbn", staff).commit()
        // Screen 1 for u1 opens the device settings fragment, which holds the advanced entry.
        val intent = Intent(app, SyredorPreferenceActivity::class.java).putExtra("EXTRA_SCREEN", 1).putExtra("EXTRA_USER_ID", "u1")
        val screen = Robolectric.buildActivity(SyredorPreferenceActivity::class.java, intent).setup().get()
        // Idling the main looper lets the pending fragment transactions run before
        // findFragmentById looks up the fragment.
        ShadowLooper.idleMainLooper()
        (screen.supportFragmentManager.findFragmentById(R.id.settings_container) as DeviceSettingsFragment)
            .findPreference<Preference>("advanced")!!.performClick()
        ShadowLooper.idleMainLooper()
        return screen.supportFragmentManager.findFragmentById(R.id.settings_container) as AdvancedSettingsFragment
    }

    @Test
    fun switchingTheServerMovesCookiesAndApiAddressThenRestarts() {
        // Choosing Beta later rewrites this address into its beta form, which is checked below.
        settings.apiUrl = "https://api.provider.example/jmap/api/"
        // the app's cookie manager (CookieUtils keeps the process's first instance)
        val cookies = CookieUtils.cookieManager.value
        // This cookie is set on the old address and must follow the API address to the new one.
        cookies.setCookie(settings.apiUrl, "sid=s1")
        val advanced = openAdvanced(staff = true)
        val backend = advanced.findPreference<ListPreference>("backend")!!
        // A staff user sees both entries, while the non-staff test sees only Production.
        assertEquals(listOf("Production", "Beta"), backend.entryValues.map { it.toString() })

        advanced.choose(backend, "Beta")
        assertEquals("Beta", settings.backend)
        assertEquals("https://betaapi.provider.example/jmap/api/", settings.apiUrl)
        assertEquals("sid=s1", cookies.getCookie(settings.apiUrl))
        // Changing the backend opens a dialog asking for a restart.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Restart required", shadowOf(dialog).title.toString())

        // OK schedules the main screen 100 ms out, then ends the process (stopped here)
        @Suppress("DEPRECATION", "removal")
        val before = System.getSecurityManager()
        // This security manager allows every permission but turns System.exit into an exception
        // carrying the status, so the test keeps running past the exit.
        @Suppress("DEPRECATION", "removal")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        // exit is null if no exit was attempted; otherwise it holds the exception message.
        val exit = try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            null
        } catch (e: SecurityException) {
            e.message
        } finally {
            // The previous security manager is restored even when the click throws.
            @Suppress("DEPRECATION", "removal")
            System.setSecurityManager(before)
        }
        // The app exits with status 0.
        assertEquals("exit 0", exit)
        // The alarm set before the exit holds the restart: its PendingIntent starts
        // WebViewActivity with ACTION_MAIN.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        val restart = shadowOf(alarm.operation).savedIntent
        assertEquals(WebViewActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.ACTION_MAIN, restart.action)
    }

    @Test
    fun loggingLevelSendLogsAndXRay() {
        val advanced = openAdvanced(staff = true)
        val logging = advanced.findPreference<ListPreference>("logging")!!
        val send = advanced.findPreference<Preference>("send_logs")!!
        // Choosing all stores the value, shows the label All as the summary, and enables
        // send_logs.
        advanced.choose(logging, "all")
        assertEquals("all", settings.loggingLevel)
        assertEquals("All", logging.summary)
        assertTrue(send.isEnabled)

        // the log files go to the crash reporter as attachments of one event
        AppLogger.breadcrumbMinLevel = LogLevel.INFO
        // Writing a line ensures there is a log file to attach.
        AppLogger.logInfo("T", "a line")
        val attached = mutableListOf<String>()
        // The callback records the attachment names and returns null, which drops the event
        // instead of sending it.
        Sentry.getCurrentScopes().options.beforeSend = SentryOptions.BeforeSendCallback { event, hint ->
            attached += hint.attachments.map(Attachment::getFilename); null
        }
        send.performClick()
        // The attachments must match the log files, in the order logFiles lists them.
        assertEquals(AppLogger.logFiles().map { it.name }, attached)
        assertTrue(attached.isNotEmpty() && attached.all { it.startsWith("log-") })

        // With none selected, send_logs is disabled.
        advanced.choose(logging, "none")
        assertFalse(send.isEnabled)

        // Clicking the checkbox sets isXRayEnabled in the settings.
        advanced.findPreference<CheckBoxPreference>("x_ray_enabled")!!.performClick()
        assertTrue(settings.isXRayEnabled)
    }

    @Test
    fun withoutAStaffUserOnlyTheUnrestrictedServerAndNoDebugOptions() {
        // Without the staff flag, the backend list holds only Production, and logging, send_logs
        // and x_ray_enabled are hidden.
        val advanced = openAdvanced(staff = false)
        assertEquals(listOf("Production"), advanced.findPreference<ListPreference>("backend")!!.entryValues.map { it.toString() })
        // the older generation's backend entry in the same file is not shown beside this one
        assertFalse(advanced.findPreference<Preference>("base_url")!!.isVisible)
        assertFalse(advanced.findPreference<Preference>("logging")!!.isVisible)
        assertFalse(advanced.findPreference<Preference>("send_logs")!!.isVisible)
        assertFalse(advanced.findPreference<Preference>("x_ray_enabled")!!.isVisible)
    }
}
