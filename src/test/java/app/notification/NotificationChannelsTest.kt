/*
 * Runs the notification use cases against Robolectric's NotificationManager through a
 * CompatNotificationManager. The channel creator sets up a user's group and channels,
 * ShowNotificationsUseCase posts requests, and AccountNotificationCleaner removes a signed-out
 * account's notifications. The request helper builds what these steps read: a notification in user
 * u1's group and channel, with the account and email ids in its extras, posted under the email
 * id's hash code.
 */
package app.notification

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import app.push.NotificationRequest
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import notificationcompat.CompatNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Channels, posting and account clean-up of the notifications. */
@RunWith(RobolectricTestRunner::class)
class NotificationChannelsTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val compat = CompatNotificationManager(app)
    private val show = ShowNotificationsUseCase(compat)

    /** A request as PushNotificationFactory builds it: grouped per user, the email in its extras. */
    private fun request(emailId: String, account: String, summary: Boolean = false) = NotificationRequest(emailId.hashCode(),
        NotificationCompat.Builder(app, "u1.default").setSmallIcon(R.drawable.ic_email_white_24dp)
            .setGroup("com.syredor.app.NOTIFICATIONS.u1").setGroupSummary(summary)
            .addExtras(android.os.Bundle().apply {
                putString("com.syredor.app.ACCOUNT_ID", account)
                putString("com.syredor.app.EMAIL_ID", emailId)
            }).build())

    @Test
    fun eachUserGetsAGroupWithEmailAndCalendarChannels() {
        // One call for user u1 named "Ada" yields the group "u1" with that name, and the channels
        // "u1.default" and "u1.calendar" next to the "general" channel.
        NotificationChannelCreator(compat)(NotificationChannelParams(UserId("u1"), "Ada"))
        assertEquals("Ada", manager.getNotificationChannelGroup("u1").name)
        assertEquals(listOf("general", "u1.calendar", "u1.default"), manager.notificationChannels.map { it.id }.sorted())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("u1.default").importance)
        assertEquals("u1", manager.getNotificationChannel("u1.calendar").group)
    }

    @Test
    fun nothingIsPostedWhileTheUserBlocksNotifications() {
        // While the shadow reports notifications as disabled, show() posts nothing.
        shadowOf(manager).setNotificationsEnabled(false)
        show(listOf(request("E1", "a1")))
        assertEquals(0, manager.activeNotifications.size)
        shadowOf(manager).setNotificationsEnabled(true)
        show(listOf(request("E1", "a1")))
        assertEquals(1, manager.activeNotifications.size)
    }

    @Test
    fun signingOutClearsOnlyThatAccountsNotifications() {
        val settings = app.component().preferenceProvider.get()
        // u1's credentials name account a1, which is what ties u1 to the notifications whose
        // ACCOUNT_ID is "a1".
        settings.getSession(UserId("u1")).accountSession.credentials =
            Credentials.Authenticated(AccountId("a1"), UserId("u1"), "sid=1", "token-1")
        val cleaner = AccountNotificationCleaner(compat, settings, NotificationManagerHolder(compat),
            RemoveNotificationsUseCase(compat, GetNotificationIdUseCase()))
        // Four posts: E1 for a1, E2 and E3 for a2, and a summary with an empty account. Cleaning
        // u1 removes only E1 and leaves the summary; cleaner(null) then clears every remaining
        // notification.
        show(listOf(request("E1", "a1"), request("E2", "a2"), request("E3", "a2"), request("S", "", summary = true)))
        cleaner(UserId("u1"))
        assertEquals(setOf("E2", "E3", "S"), manager.activeNotifications.map { it.notification.extras.getString("com.syredor.app.EMAIL_ID") }.toSet())
        cleaner(null)
        assertEquals(0, manager.activeNotifications.size)
    }
}
