package com.syredor.app.application.receivers

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import app.background.ServiceFactory
import app.network.SecretBoxCipher
import app.sodium.SodiumHolder
import com.google.firebase.messaging.RemoteMessage
import com.syredor.app.application.SyredorApplication
import com.syredor.app.application.services.JmapCallService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import mailserver.JmapServer
import mailserver.MailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** J17 end to end: Archive on a mail notification moves the mail on the JMAP server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ArchiveFromNotificationTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))

    @After
    fun tearDown() = server.close()

    @Test
    fun archiveActionMovesTheMailToTheArchiveAndMarksItSeen() {
        val settings = app.component().preferenceProvider.get()
        settings.apiUrl = server.apiUrl
        settings.allUsers = setOf(UserId("u1000"))
        val user = settings.getSession(UserId("u1000"))
        user.accountSession.credentials = Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")
        user.notificationAction1 = "ARCHIVE"
        user.prefs.edit().putString("archiveMailboxId", "mb-archive").commit()

        // The push, as Firebase hands it to the running app.
        val key = Base64.decode(SecretBoxCipher(app).getOrCreateKey(), Base64.DEFAULT)
        val json = """{"userId":"u1000","alert":{"@type":"EmailDelivery","from":"Bob","subject":"Lunch","preview":"Noon",
            "accountId":"u1000","emailId":"M1","threadId":"T1","mailboxIds":{"mb-inbox":true},"keywords":{}}}""".toByteArray()
        val nonce = ByteArray(24)
        val box = ByteArray(json.size + 16)
        (ServiceFactory(6).invoke() as SodiumHolder).nativeSodium.crypto_secretbox_easy(box, json, json.size.toLong(), nonce, key)
        Robolectric.setupService(FcmListenerService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
            putString("google.message_id", "m1")
            putString("aps", """{"alert":{"title":"New mail"}}""")
            putString("data", Base64.encodeToString(box, Base64.NO_WRAP))
            putString("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
        }))
        shadowOf(Looper.getMainLooper()).idle()

        // The user taps Archive; the receiver queues the job, which JobScheduler then starts.
        app.getSystemService(NotificationManager::class.java).activeNotifications
            .single { it.notification.extras.getString("com.syredor.app.EMAIL_ID") == "M1" }.notification.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val job = app.getSystemService(JobScheduler::class.java).allPendingJobs.single()
        val params = ReflectionHelpers.callConstructor(JobParameters::class.java,
            ClassParameter.from(android.os.IBinder::class.java, null), ClassParameter.from(String::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, job.id), ClassParameter.from(android.os.PersistableBundle::class.java, job.extras),
            ClassParameter.from(Bundle::class.java, Bundle()), ClassParameter.from(android.content.ClipData::class.java, null),
            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Boolean::class.javaPrimitiveType, false), ClassParameter.from(Boolean::class.javaPrimitiveType, false),
            ClassParameter.from(Array<android.net.Uri>::class.java, null), ClassParameter.from(Array<String>::class.java, null),
            ClassParameter.from(android.net.Network::class.java, null))
        Robolectric.setupService(JmapCallService::class.java).onStartJob(params)

        val deadline = System.currentTimeMillis() + 10_000
        while (server.store.email("u1000", "M1")!!["mailboxIds"] == mapOf("mb-inbox" to true) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(mapOf("mb-archive" to true), server.store.email("u1000", "M1")!!["mailboxIds"])
        assertEquals(true, (server.store.email("u1000", "M1")!!["keywords"] as Map<*, *>)["\$seen"])
    }
}
