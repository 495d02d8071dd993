package com.syredor.app.application

import android.content.Context
import app.account.AccountRepository
import app.network.AppLogger
import app.network.LogLevel
import app.network.NotificationHandler
import io.reactivex.rxjava3.core.Observable
import io.sentry.Sentry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {

    /** Robolectric creates the application named in the manifest, as Android does. */
    @Test
    fun startBuildsGraphLoadsPreferencesSetsDeviceIdAndStartsSentry() {
        val app = RuntimeEnvironment.getApplication() as SyredorApplication
        assertSame(app, SyredorApplication.instance)

        val preferences = app.preferencesProvider!!.get()
        val stored = app.getSharedPreferences("sensitive_prefs", Context.MODE_PRIVATE).getString("device_id", null)
        assertTrue(preferences.deviceId.isNotEmpty())
        assertEquals(preferences.deviceId, stored)

        assertTrue(Sentry.isEnabled())
        var userId: String? = null
        Sentry.configureScope { userId = it.user?.id }
        assertEquals(preferences.deviceId, userId)

        // The graph hands out the signed-in session's repository and the notification handler.
        assertTrue(app.component().accountRepositoryProvider.get() is AccountRepository)
        assertTrue(app.component().notificationRepositoryProvider.get() is NotificationHandler)

        // The time-zone rules come from the bundled TZDB asset.
        assertEquals("Europe/Paris", ZonedDateTime.now(ZoneId.of("Europe/Paris")).zone.id)

        // An Rx error that no subscriber takes reaches the app's handler and is logged, not thrown.
        AppLogger.breadcrumbMinLevel = LogLevel.ERROR
        Observable.error<Any>(IllegalStateException("lost")).subscribe()
        val log = AppLogger.logDirectory.value.listFiles().orEmpty().joinToString("") { it.readText() }
        AppLogger.breadcrumbMinLevel = null
        AppLogger.logWriter = null
        AppLogger.logDirectory.value.deleteRecursively()
        assertTrue(log.contains("\tSyredorApplication\tE\tSomething went wrong") && log.contains("lost"))
    }
}
