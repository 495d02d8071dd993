package com.syredor.app.application.receivers

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.NotificationManager
import android.content.ContentResolver
import android.content.Intent
import android.os.Looper
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import mailserver.JmapServer
import mailserver.MailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** J14 and J21: a content-available push refreshes the shade; the disable-sync action stops contacts sync. */
@RunWith(RobolectricTestRunner::class)
class ContentAvailableAndSyncTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.component().preferenceProvider.get()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))

    @Before
    fun signIn() {
        settings.apiUrl = server.apiUrl
        settings.allUsers = setOf(UserId("u1000"))
        val user = settings.getSession(UserId("u1000"))
        user.accountSession.credentials = Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")
        user.emailAddress = "ada@example.net"
    }

    @After
    fun tearDown() = server.close()

    private fun receive(json: String, aps: String) = deliverPush(sealedPush(app, json) + ("aps" to aps))

    @Test
    fun contentAvailablePushClearsNotificationsOfMailReadElsewhere() {
        // The alert said unseen; the mail was then read elsewhere (the push carries seen = true as the shade's state).
        receive("""{"userId":"u1000","alert":{"@type":"EmailDelivery","from":"Bob","subject":"Lunch","preview":"Noon",
            "accountId":"u1000","emailId":"M1","threadId":"T1","mailboxIds":{"mb-inbox":true},"keywords":{"${'$'}seen":true}}}""",
            """{"alert":{"title":"New mail"}}""")
        assertEquals(2, manager.activeNotifications.size)
        receive("""{"userId":"u1000"}""", """{"content-available":1}""")
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun contentAvailablePushRequestsAContactsSync() {
        val account = Account("ada@example.net", "com.syredor.app")
        shadowOf(AccountManager.get(app)).addAccount(account)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        ContentResolver.setMasterSyncAutomatically(true)
        ContentResolver.setSyncAutomatically(account, "com.syredor.app.contacts", true)
        receive("""{"userId":"u1000"}""", """{"content-available":1}""")
        assertEquals(1, ShadowContentResolver.getStatus(account, "com.syredor.app.contacts").syncRequests)
    }

    @Test
    fun disableSyncActionTurnsOffContactsSyncOfEveryUser() {
        val account = Account("ada@example.net", "com.syredor.app")
        shadowOf(AccountManager.get(app)).addAccount(account)
        ContentResolver.setSyncAutomatically(account, "com.syredor.app.contacts", true)
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java).setAction("com.syredor.core.notificationService.disableSync"))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ContentResolver.getSyncAutomatically(account, "com.syredor.app.contacts"))
    }
}
