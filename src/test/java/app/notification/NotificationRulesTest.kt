/*
 * Posts notifications straight to the NotificationManager, shaped as the push factory shapes them,
 * and checks what UpdateNotificationsUseCase and RemoveNotificationsUseCase leave behind. Ids come
 * from GetNotificationIdUseCase: from the email id for a message and from the user id for a group
 * summary, which is how the remove step finds them again. shown() names each active notification
 * by its email id, or by its group when it has none, since the summaries here have no extras. The
 * update test talks to a JmapServer loaded from a sample-mail resource, which is closed after each
 * test.
 */
package app.notification

import android.app.Notification
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import app.di.ApplicationHolder
import app.network2.ApiEndpointFactory
import com.squareup.moshi.Moshi
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import inject.MoshiProvider
import json.MoshiFactory
import mailserver.JmapServer
import mailserver.MailStore
import notificationcompat.CompatNotificationManager
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules the notification jobs rest on: stale notifications and group leftovers. */
@RunWith(RobolectricTestRunner::class)
class NotificationRulesTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val compat = CompatNotificationManager(app)
    private val ids = GetNotificationIdUseCase()
    private val remove = RemoveNotificationsUseCase(compat, ids)
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))

    @After
    fun tearDown() = server.close()

    /** Posts a notification as PushNotificationFactory does: its id from the email id, the email in its extras. */
    private fun post(emailId: String, seen: Boolean, mailboxes: List<String>, group: String = "com.syredor.app.NOTIFICATIONS.u1") {
        val notification = NotificationCompat.Builder(app, "u1.default").setSmallIcon(R.drawable.ic_email_white_24dp)
            .setGroup(group).addExtras(android.os.Bundle().apply {
                putString("com.syredor.app.EMAIL_ID", emailId)
                putString("com.syredor.app.ACCOUNT_ID", "u1000")
                putBoolean("com.syredor.app.KEYWORDS_SEEN", seen)
                putStringArrayList("com.syredor.app.MAILBOX_IDS", ArrayList(mailboxes))
            }).build()
        // No tag is used, so the id alone identifies the notification.
        manager.notify(null, ids(EmailId(emailId)), notification)
    }

    /** The group summary PushNotificationFactory posts beside a user's notifications. */
    private fun postSummary(user: String) = manager.notify(null, ids(UserId(user)),
        NotificationCompat.Builder(app, "$user.default").setSmallIcon(R.drawable.ic_email_white_24dp)
            .setGroup("com.syredor.app.NOTIFICATIONS.$user").setGroupSummary(true).build())

    private fun shown() = manager.activeNotifications.map { it.notification.extras.getString("com.syredor.app.EMAIL_ID") ?: it.notification.group }.toSet()

    @Test
    fun contentAvailableDropsNotificationsOfMailChangedElsewhere() {
        val settings = app.component().preferenceProvider.get()
        settings.getSession(UserId("u1")).accountSession.credentials =
            Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")
        val moshi = MoshiFactory(ApplicationHolder(app), 0).get() as Moshi
        val endpoints = ApiEndpointFactory(MoshiProvider.wrap(javax.inject.Provider { Any() }), moshi, OkHttpClient(), OkHttpClient())
            .createEndpoints(server.apiUrl)
        val update = UpdateNotificationsUseCase(settings, JmapApiService(endpoints.configurator, endpoints.api, endpoints.blobApi),
            NotificationManagerHolder(compat), remove)
        postSummary("u1")
        post("M1", seen = true, mailboxes = listOf("mb-inbox"))             // read elsewhere: the server has it unseen
        post("M2", seen = false, mailboxes = listOf("mb-inbox", "mb-work")) // unchanged

        // The update returns true and cancels M1. M2 and the u1 summary remain, the summary
        // because M2 still sits in its group, and the push info records the content-available
        // push.
        assertEquals(true, update(UserId("u1")))
        assertEquals(setOf("com.syredor.app.NOTIFICATIONS.u1", "M2"), shown())
        assertEquals(true, settings.getSession(UserId("u1")).accountSession.lastPushInfo.startsWith("Received content-available push on"))
    }

    @Test
    fun aSummaryLeftAloneInItsGroupIsCancelledToo() {
        postSummary("u1")
        post("M1", false, listOf("mb-inbox"))
        post("M2", false, listOf("mb-inbox"))
        postSummary("u2")
        post("M3", false, listOf("mb-inbox"), group = "com.syredor.app.NOTIFICATIONS.u2")
        // Removing M1 leaves M2 in u1's group, so its summary stays. Removing M2 leaves the
        // summary alone in the group, so it goes too, while u2's group is untouched.
        remove(listOf(EmailId("M1")))
        assertEquals(setOf("com.syredor.app.NOTIFICATIONS.u1", "M2", "com.syredor.app.NOTIFICATIONS.u2", "M3"), shown())
        remove(listOf(EmailId("M2")))
        assertEquals(setOf("com.syredor.app.NOTIFICATIONS.u2", "M3"), shown())
    }
}
