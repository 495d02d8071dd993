package app.bridge

import android.Manifest
import android.app.Application
import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.content.pm.PackageManager
import app.network.AppLogger
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNotificationManager

/**
 * From the page: getPushConfig without the notification permission asks for it; once granted,
 * UserPreferences/get and Mailbox/get run against the stand-in (a failed attempt is tried again),
 * then each account gets its channel group and mail and calendar channels; a refused channel set-up
 * is logged (LambdaDispatcher kind 6).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesOnDevice::class])
class MailboxRefreshBridgeTest : MainScreen() {
    private val notifications = context.getSystemService(NotificationManager::class.java)

    /** The user grants the permission the screen asked for. */
    private fun grant() {
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
    }

    @Test
    fun grantRefreshesMailboxesThenCreatesChannels() {
        open()
        signIn()
        server.failNext(503)
        page.getPushConfig()
        idle()
        grant()
        waitFor { notifications.getNotificationChannel("u1000.calendar") != null }
        assertEquals("mb-archive", settings.getSession(UserId("u1000")).archiveMailboxId.rawValue)
        assertEquals(4, server.calls.size)
        assertEquals("Ada Example", notifications.getNotificationChannelGroup("u1000").name)
        assertEquals("u1000", notifications.getNotificationChannel("u1000.default").group)
    }

    /** A channel set-up the device refuses is logged and ends the refresh; the app keeps running. */
    @Test
    @Config(shadows = [PlayServicesOnDevice::class, ChannelGroupsRefused::class])
    fun aRefusedChannelSetUpIsLogged() {
        AppLogger.debugEnabled = true
        open()
        signIn()
        page.getPushConfig()
        idle()
        grant()
        waitFor { ShadowLog.getLogs().any { "Failed to configure notification channels on " in it.msg } }
        assertEquals("mb-archive", settings.getSession(UserId("u1000")).archiveMailboxId.rawValue)
        assertEquals(null, notifications.getNotificationChannel("u1000.default"))
        AppLogger.debugEnabled = false
    }
}

/** A device that refuses the app's notification channel groups. */
@Implements(NotificationManager::class)
class ChannelGroupsRefused : ShadowNotificationManager() {
    @Implementation
    override fun createNotificationChannelGroup(group: NotificationChannelGroup) {
        throw IllegalArgumentException("refused")
    }
}
