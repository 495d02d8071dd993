/*
 * Builds notifications with PushNotificationFactory under Robolectric and inspects the
 * Notification objects it returns. The factory and its pending-intent factory share one
 * GetNotificationIdUseCase, which the test also calls to predict ids. setUp signs in u1 and u2 and
 * gives u1 two action buttons before each test. A test may then alter one user's session before
 * calling buildNotifications on email and calendar alerts.
 */
package app.notification

import android.app.Notification
import androidx.core.app.NotificationCompat
import com.syredor.app.application.SyredorApplication
import com.syredor.app.application.receivers.NotificationReceiver
import com.syredor.app.data.domain.notifications.Email
import com.syredor.app.data.domain.notifications.Event
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import com.syredor.jmap.models.calendar.CalendarEventId
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.EmailKeywords
import com.syredor.jmap.models.email.MailboxId
import com.syredor.jmap.models.email.ThreadId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rules: notifications grouped per user, privacy mode, signed-out users, action buttons. */
@RunWith(RobolectricTestRunner::class)
class PushNotificationFactoryTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.component().preferenceProvider.get()
    private val ids = GetNotificationIdUseCase()
    private val factory = PushNotificationFactory(app, settings, ids, NotificationPendingIntentFactory(app, ids))

    /**
     * Stores Authenticated credentials on the user's session; the signed-out test swaps them for
     * NotAuthenticated to see alerts dropped.
     */
    private fun signIn(user: String) {
        settings.getSession(UserId(user)).accountSession.credentials =
            Credentials.Authenticated(AccountId("a-$user"), UserId(user), "sid=1", "token-1")
    }

    /**
     * Ann is the sender that the title shows. Both mailboxes are flagged true, and the archive
     * intent is expected to carry both ids, inbox then work.
     */
    private fun email(user: String, id: String) = PushNotificationAlert.EmailAlert(UserId(user), Email("EmailDelivery", "Ann",
        "Lunch", "See you", AccountId("a-$user"), EmailId(id), ThreadId("t-$id"),
        mapOf(MailboxId("inbox") to true, MailboxId("work") to true), EmailKeywords(false)))

    private fun event(user: String) = PushNotificationAlert.CalendarAlert(UserId(user), Event("CalendarAlert",
        "2030-01-01T09:00:00Z", false, "Standup", "Room 4", AccountId("a-$user"), CalendarEventId("ev1"), "2030-01-01T10:00:00"))

    @Before
    fun setUp() {
        signIn("u1")
        signIn("u2")
        // Only u1 gets action settings, read in order action1 then action2; u2's calendar
        // notification is later expected to hold a single action.
        settings.getSession(UserId("u1")).notificationAction1 = "ARCHIVE"
        settings.getSession(UserId("u1")).notificationAction2 = "READ"
    }

    @Test
    fun alertsAreGroupedPerUserWithOneSummaryPerKind() {
        val requests = factory.buildNotifications(listOf(email("u1", "e1"), email("u1", "e2"), event("u2")))
        val byGroup = requests.groupBy { it.notification.group }
        // u1 has two emails plus one summary. u2's single calendar alert also comes with a
        // summary, and both sit on the u2.calendar channel.
        assertEquals(3, byGroup.getValue("com.syredor.app.NOTIFICATIONS.u1").size)
        assertEquals(listOf(false, false, true), byGroup.getValue("com.syredor.app.NOTIFICATIONS.u1").map { it.notification.isGroupSummary() })
        assertEquals(listOf("u2.calendar", "u2.calendar"), byGroup.getValue("com.syredor.app.NOTIFICATIONS.u2").map { it.notification.channelId })
        // Requests keep input order, so the first is e1's, with the id the shared use case gives
        // for that email id.
        assertEquals(ids(EmailId("e1")), requests.first().id)
        assertEquals("Ann", requests.first().notification.extras.getString(Notification.EXTRA_TITLE))
    }

    /**
     * Infix and binds tighter than !=, so this reads (flags and FLAG_GROUP_SUMMARY) != 0.
     */
    private fun Notification.isGroupSummary() = flags and Notification.FLAG_GROUP_SUMMARY != 0

    @Test
    fun privateModeShowsOnlyThatThereIsMail() {
        settings.getSession(UserId("u1")).prefs.edit().putBoolean("notification_private", true).commit()
        val notification = factory.buildNotifications(listOf(email("u1", "e1"))).first().notification
        assertEquals("New mail", notification.extras.getString(Notification.EXTRA_TITLE))
        assertNull(notification.extras.getCharSequence(Notification.EXTRA_TEXT))
        // Private mode also removes the Archive and Mark read buttons that u1 set in setUp.
        assertEquals(0, NotificationCompat.getActionCount(notification))
    }

    @Test
    fun alertsOfSignedOutUsersAreDropped() {
        // Only u2 is signed out; its alert yields no request at all, not even a summary.
        settings.getSession(UserId("u2")).accountSession.credentials = Credentials.NotAuthenticated
        assertEquals(emptyList<Any>(), factory.buildNotifications(listOf(event("u2"))))
    }

    @Test
    fun actionButtonsBroadcastToTheReceiverAndNavigateOpensMaps() {
        val notification = factory.buildNotifications(listOf(email("u1", "e1"))).first().notification
        assertEquals(listOf("Archive", "Mark read"), notification.actions.map { it.title.toString() })
        // The shadow exposes the intent the PendingIntent was built from, so component, action and
        // extras are checked without sending it.
        val archive = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals(NotificationReceiver::class.java.name, archive.component!!.className)
        assertEquals("com.syredor.core.notificationService.archiveEmail", archive.action)
        assertEquals(listOf("inbox", "work"), archive.getStringArrayExtra("mailboxIds")!!.toList())
        assertEquals("com.syredor.core.notificationService.markMessageRead", shadowOf(notification.actions[1].actionIntent).savedIntent.action)

        val navigate = factory.buildNotifications(listOf(event("u2"))).first().notification.actions.single()
        // The location is URL-encoded into a geo query at 0,0, so the space in Room 4 becomes %20.
        assertEquals("geo:0,0?q=Room%204", shadowOf(navigate.actionIntent).savedIntent.data.toString())
    }
}
