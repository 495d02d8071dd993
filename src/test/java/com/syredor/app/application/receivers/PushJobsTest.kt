/*
 * Drives the app's push path end to end. Each test delivers a push, sealed with the app's key, to
 * the messaging service, then inspects what NotificationManager and JobScheduler hold afterwards.
 * signIn registers u1 with authenticated credentials and sets its first notification action to
 * ARCHIVE. email builds the decrypted payload for any user id. The tests cover a mail notification
 * with its group summary, a missing subject, a payload that cannot be decrypted, a push for a user
 * who is not signed in, and the action and delete intents that the notification carries.
 */
package com.syredor.app.application.receivers

import android.app.Notification
import android.app.job.JobScheduler
import android.app.NotificationManager
import android.os.Looper
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push handed to the running app's messaging service, as Firebase hands it over. */
@RunWith(RobolectricTestRunner::class)
class PushJobsTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.component().preferenceProvider.get()
    private val manager = app.getSystemService(NotificationManager::class.java)

    @Before
    fun signIn() {
        settings.allUsers = setOf(UserId("u1"))
        settings.getSession(UserId("u1")).accountSession.credentials =
            Credentials.Authenticated(AccountId("a1"), UserId("u1"), "sid=1", "token-1")
        // Setting the first action slot to ARCHIVE gives the notification the Archive button that
        // the archive test taps.
        settings.getSession(UserId("u1")).notificationAction1 = "ARCHIVE"
    }

    /**
     * Inside the raw string, ${'$'} puts a literal dollar sign, so the keyword key is $seen rather
     * than a template.
     */
    private fun email(user: String) = """{"userId":"$user","alert":{"@type":"EmailDelivery","from":"Ann","subject":"Lunch",
        "preview":"See you","accountId":"a1","emailId":"e1","threadId":"t1","mailboxIds":{"inbox":true},"keywords":{"${'$'}seen":false}}}"""

    @Test
    fun emailPushPostsTheMailAndItsGroupSummary() {
        deliverPush(sealedPush(app, email("u1")) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        val shown = manager.activeNotifications.map { it.notification }
        // Two notifications are expected: the mail's own and the summary of its group.
        assertEquals(2, shown.size)
        // The mail's notification is found by its EMAIL_ID extra. Its title is the sender, Ann,
        // not the aps title.
        assertEquals("Ann", shown.single { it.extras.getString("com.syredor.app.EMAIL_ID") == "e1" }.extras.getString(Notification.EXTRA_TITLE))
        // Both notifications share the per-user group, whose name ends in the user id.
        assertEquals(setOf("com.syredor.app.NOTIFICATIONS.u1"), shown.map { it.group }.toSet())
    }

    @Test
    fun emailPushWithoutASubjectIsShown() {
        // The trailing comma is removed with the subject key, so the JSON stays valid.
        deliverPush(sealedPush(app, email("u1").replace("\"subject\":\"Lunch\",", "")) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        val shown = manager.activeNotifications.single { it.notification.extras.getString("com.syredor.app.EMAIL_ID") == "e1" }.notification
        // Without a subject, the big text starts with an empty line, and the preview follows after
        // the newline.
        assertEquals("\nSee you", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
    }

    @Test
    fun undecryptablePushShowsItsSummaryOnTheGeneralChannel() {
        val box = sealedPush(app, email("u1"))
        // Changing the first Base64 character of data alters the leading bytes of the box, so the
        // secretbox check fails. An A becomes B and anything else becomes A, so the character
        // always differs.
        deliverPush(box + ("data" to box.getValue("data").let { (if (it[0] == 'A') "B" else "A") + it.drop(1) }) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        val shown = manager.activeNotifications.map { it.notification }
        // Both the fallback notification and its summary go to the general channel. The
        // non-summary one shows the aps title as its text.
        assertEquals(listOf("general", "general"), shown.map { it.channelId })
        assertEquals("New mail", shown.single { it.flags and Notification.FLAG_GROUP_SUMMARY == 0 }.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun pushForAUserWhoIsNotSignedInIsNotShown() {
        // u9 is not in allUsers, so nothing is posted.
        deliverPush(sealedPush(app, email("u9")) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        assertEquals(0, manager.activeNotifications.size)
    }

    /** A notification's action and delete intents, sent as Android sends them, reach NotificationReceiver. */
    @Test
    fun archiveActionClearsTheNotificationAndQueuesTheJmapJob() {
        // a notification of its own, outside any group, is not the archived mail's
        manager.notify(99, Notification.Builder(app, "general").setSmallIcon(android.R.drawable.stat_notify_chat).build())
        // Notification 99 is posted on its own first, to show that the archive action cancels only
        // the mail's notifications.
        deliverPush(sealedPush(app, email("u1")) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        val archive = manager.activeNotifications.single { it.notification.extras.getString("com.syredor.app.EMAIL_ID") == "e1" }
            .notification.actions.first { it.title == "Archive" }
        // send fires the PendingIntent, and idling the main looper lets the receiver run before
        // the checks.
        archive.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        // The mail's notification and its summary are gone, while id 99, which belongs to no
        // group, stays.
        assertEquals(listOf(99), manager.activeNotifications.map { it.id })
        // Exactly one job is pending. Its extras name the archive action, the mail id and the
        // mailbox ids from the payload.
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        assertEquals("com.syredor.app.application.services.JmapCallService", job.service.className)
        assertEquals("com.syredor.core.notificationService.archiveEmail", job.extras.getString("extra_action"))
        assertEquals("e1", job.extras.getString("extra_email_id"))
        assertEquals(listOf("inbox"), job.extras.getStringArray("extra_mailbox_ids")!!.toList())
    }

    @Test
    fun swipingTheNotificationAwayOnlyClearsIt() {
        deliverPush(sealedPush(app, email("u1")) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        manager.activeNotifications.single { it.notification.extras.getString("com.syredor.app.EMAIL_ID") == "e1" }
            .notification.deleteIntent.send()
        // Unlike the archive action, the delete intent clears the notifications and queues no job.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, manager.activeNotifications.size)
        assertEquals(0, app.getSystemService(JobScheduler::class.java).allPendingJobs.size)
    }
}
