package com.syredor.app.application.receivers

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import app.network2.ApiEndpointFactory
import app.util3.AppUtils
import com.syredor.app.application.SyredorApplication
import com.syredor.app.application.services.JmapCallService
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.MailboxId
import mailserver.JmapServer
import mailserver.MailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A quick action on a mail notification acts on the mail in the JMAP stand-in and clears the notification. */
@RunWith(RobolectricTestRunner::class)
class NotificationActionsTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    private val user = app.component().preferenceProvider.get().getSession(UserId("u1000"))

    @Before
    fun signIn() {
        val settings = app.component().preferenceProvider.get()
        settings.apiUrl = server.apiUrl
        // As sign-in does (LogInUseCase), the app's JMAP service is pointed at that API: it may already have been built
        // for the address before (a fetch of an earlier test still running builds it on the newest app).
        (app.component().useCase2.get() as ApiEndpointFactory).createEndpoints(server.apiUrl).let {
            (app.component().dependentService1.get() as JmapApiService).updateApiEndpoints(it.api, it.blobApi)
        }
        settings.allUsers = setOf(UserId("u1000"))
        user.accountSession.credentials = Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")
        user.inboxMailboxId = MailboxId("mb-inbox")
        user.archiveMailboxId = MailboxId("mb-archive")
        user.trashMailboxId = MailboxId("mb-trash")
        user.spamMailboxId = MailboxId("mb-junk")
    }

    @After
    fun tearDown() = server.close()

    private fun email(id: String) = server.store.email("u1000", id)!!

    /** The ids of the jobs the taps queued, in order. */
    private val jobIds = mutableListOf<Int>()

    /**
     * Shows the push for M1 (in [mailboxes]) with [action] (a value of the settings list) as the user's second
     * button, runs [beforeTap], taps the button, checks the notification is gone, and runs the queued job to its end;
     * gives the finished job service, or null when no job was queued.
     */
    private fun tap(action: String, mailboxes: String = """{"mb-inbox":true}""", beforeTap: () -> Unit = {}): JmapCallService? {
        user.notificationAction1 = "reply"
        user.notificationAction2 = action
        val json = """{"userId":"u1000","alert":{"@type":"EmailDelivery","from":"Bob","subject":"Lunch","preview":"Noon",
            "accountId":"u1000","emailId":"M1","threadId":"T1","mailboxIds":$mailboxes,"keywords":{}}}"""
        deliverPush(sealedPush(app, json) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        beforeTap()

        val manager = app.getSystemService(NotificationManager::class.java)
        manager.activeNotifications.single { it.notification.extras.getString("com.syredor.app.EMAIL_ID") == "M1" }
            .notification.actions[1].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, manager.activeNotifications.size)

        // JobScheduler starts the queued job.
        val scheduler = app.getSystemService(JobScheduler::class.java)
        val job = scheduler.allPendingJobs.singleOrNull { it.service.className == JmapCallService::class.java.name }
            ?.also { scheduler.cancel(it.id); jobIds += it.id } ?: return null
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java,
            ClassParameter.from(android.os.IBinder::class.java, null), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, job.id), ClassParameter.from(android.os.PersistableBundle::class.java, job.extras),
            ClassParameter.from(Bundle::class.java, Bundle()), ClassParameter.from(android.content.ClipData::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Array<android.net.Uri>::class.java, null), ClassParameter.from(Array<String>::class.java, null),
            ClassParameter.from(android.net.Network::class.java, null))
        val service = Robolectric.setupService(JmapCallService::class.java)
        assertTrue(service.onStartJob(params))
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(shadowOf(service).isJobFinished)
        return service
    }

    /**
     * Lets the push's background fetch of the mail have its answer first, so the failure goes to the action's
     * call: the stand-in answers one request at a time, in order.
     */
    private fun awaitCacheFetch() {
        val deadline = System.currentTimeMillis() + 5_000
        // The server's thread adds to calls meanwhile: it is read under its lock.
        while (synchronized(server.calls) { server.calls.none { "\"Email/get\"" in it.body } } && System.currentTimeMillis() < deadline) Thread.sleep(20)
        java.net.URL(server.configuratorUrl).readBytes()
        server.calls.clear()
    }

    @Test
    fun moveActionsPutTheMailInTheirMailboxAndMarkItSeen() {
        for ((action, mailboxes, expected) in listOf(
            Triple("archive", """{"mb-inbox":true}""", "mb-archive"),
            // Archiving a mail held in several mailboxes only takes it out of the inbox.
            Triple("archive", """{"mb-inbox":true,"mb-work":true}""", "mb-work"),
            Triple("delete", """{"mb-inbox":true}""", "mb-trash"),
            Triple("spam", """{"mb-inbox":true}""", "mb-junk"),
        )) {
            server.store.updateEmail("u1000", "M1", mapOf("mailboxIds" to mapOf("mb-inbox" to true), "keywords" to emptyMap<String, Any>()))
            tap(action, mailboxes) { awaitCacheFetch() }
            assertEquals(action, mapOf(expected to true), email("M1")["mailboxIds"])
            assertEquals(action, mapOf("\$seen" to true), email("M1")["keywords"])
            // The call carries the account's session: its token, its cookies and its user.
            val call = server.calls.last { "Email/set" in it.body }
            assertEquals("Bearer token-1", call.headers["Authorization"])
            assertEquals("sid=1", call.headers["Cookie"])
            assertEquals("u=u1000", call.query)
        }
        // Each job takes the next id, so none replaces another still pending.
        assertEquals((jobIds[0]..jobIds[0] + 3).toList(), jobIds)
    }

    @Test
    fun markReadAndPinSetTheirKeywordAndLeaveTheMailboxes() {
        // The last id before the counter overflows is used, then the ids start again at 10.
        AppUtils.retryLimit = Int.MAX_VALUE
        for ((action, keyword) in listOf("mark_read" to "\$seen", "pin" to "\$flagged")) {
            server.store.updateEmail("u1000", "M1", mapOf("keywords" to emptyMap<String, Any>()))
            tap(action) { awaitCacheFetch() }
            assertEquals(action, mapOf(keyword to true), email("M1")["keywords"])
            assertEquals(action, mapOf("mb-inbox" to true), email("M1")["mailboxIds"])
        }
        assertEquals(listOf(Int.MAX_VALUE, 10), jobIds)
    }

    @Test
    fun skipOnlyClearsTheNotification() {
        assertNull(tap("skip"))
        assertEquals(0, server.calls.count { "Email/set" in it.body })
    }

    @Test
    fun signedOutUserGetsNoCallAndNoRetry() {
        val service = tap("archive") { user.accountSession.credentials = Credentials.NotAuthenticated }!!
        assertEquals(false, shadowOf(service).isRescheduleNeeded)
        assertEquals(0, server.calls.count { "Email/set" in it.body })
        assertEquals(mapOf("mb-inbox" to true), email("M1")["mailboxIds"])
    }

    @Test
    fun failedCallIsRetriedOnlyWhenTheServerIsUnavailable() {
        for ((code, retry) in listOf(503 to true, 500 to false)) {
            val service = tap("archive") { awaitCacheFetch(); server.failNext(code) }!!
            assertEquals("$code", retry, shadowOf(service).isRescheduleNeeded)
            assertEquals(mapOf("mb-inbox" to true), email("M1")["mailboxIds"])
        }
    }
}
