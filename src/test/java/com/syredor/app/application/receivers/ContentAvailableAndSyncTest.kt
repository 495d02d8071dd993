/*
 * Drives content-available pushes, sign-in, the contacts sync adapter and the disable-sync action
 * against a JmapServer and DeviceContacts, an in-memory contacts provider. Before each test, u1000
 * is signed in with the server's API URL and an email address; pushes go through sealedPush and
 * deliverPush. Contact syncing follows a fixed order: signInWithContacts adds the device account,
 * runSync binds the app's sync adapter and waits for its result, and contacts reads back the rows
 * it wrote. tearDown closes the server and the provider's database.
 */
package com.syredor.app.application.receivers

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.ISyncAdapter
import android.content.ISyncContext
import android.content.Intent
import android.content.SyncResult
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Event
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal
import app.network.NotificationHandler
import app.push.cache.LogInUseCase
import app.push.cache.LogInUseCaseParams
import com.syredor.app.application.SyredorApplication
import com.syredor.app.data.domain.models.Session
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.SessionObject
import com.syredor.jmap.models.core.UserId
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import mailserver.JmapServer
import mailserver.MailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver

/**
 * A content-available push refreshes the shade and has the contacts of a signed-in user
 * synced into the device's contacts; the disable-sync action stops contacts sync.
 */
@RunWith(RobolectricTestRunner::class)
class ContentAvailableAndSyncTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.component().preferenceProvider.get()
    private val manager = app.getSystemService(NotificationManager::class.java)
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    /**
     * Registered under the contacts authority, so the app's ContactsContract calls land in this
     * provider.
     */
    private val deviceContacts = Robolectric.setupContentProvider(DeviceContacts::class.java, ContactsContract.AUTHORITY)

    @Before
    fun signIn() {
        settings.apiUrl = server.apiUrl
        settings.allUsers = setOf(UserId("u1000"))
        val user = settings.getSession(UserId("u1000"))
        user.accountSession.credentials = Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")
        // The same address is the account_name that contacts() filters on.
        user.emailAddress = "ada@example.net"
    }

    @After
    fun tearDown() {
        server.close()
        deviceContacts.shutdown()
    }

    /**
     * Seals the JSON with sealedPush, then adds aps as a separate entry of the result.
     */
    private fun receive(json: String, aps: String) = deliverPush(sealedPush(app, json) + ("aps" to aps))

    /** The page's sign-in hands the app the stand-in's session, whose account u1000 has contacts. */
    private fun signInWithContacts(): Account {
        // {apiUrl} in the resource is replaced so the session points at this server.
        val json = javaClass.getResource("/mailserver/session.json")!!.readText().replace("{apiUrl}", server.apiUrl)
        val session = Session.fromSessionObject(app.moshiProvider().get().adapter(SessionObject::class.java).fromJson(json)!!)
        (app.component().storage.get() as LogInUseCase).logIn(LogInUseCaseParams(session, "u1000_sid=1"))
        // single() fails unless sign-in added exactly one account of the app's type.
        return AccountManager.get(app).getAccountsByType("com.syredor.app").single()
    }

    /** Runs the app's sync adapter as the framework does: found by its intent, bound, started by the system. */
    private fun runSync(account: Account): SyncResult {
        // Found by the SyncAdapter action within this package, as the framework finds it, rather
        // than by a class name.
        val service = app.packageManager.queryIntentServices(Intent("android.content.SyncAdapter").setPackage(app.packageName), 0).single()
        @Suppress("UNCHECKED_CAST")
        val binder = Robolectric.setupService(Class.forName(service.serviceInfo.name) as Class<Service>).onBind(Intent())
        val result = LinkedBlockingQueue<SyncResult>()
        // startSync is made to look like a system call by setting the caller uid to SYSTEM_UID;
        // reset clears it afterwards.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        ISyncAdapter.Stub.asInterface(binder).startSync(object : ISyncContext.Stub() {
            override fun sendHeartbeat() {}
            override fun onFinished(syncResult: SyncResult) { result.add(syncResult) }
        }, ContactsContract.AUTHORITY, account, Bundle())
        ShadowBinder.reset()
        // The adapter reports from another thread through onFinished. poll returns null after 30
        // seconds without it, and !! then fails the test.
        return result.poll(30, TimeUnit.SECONDS)!!
    }

    /** The device's raw contacts by source id, each as its data rows ("kind: values"). */
    private fun contacts(): Map<String, Set<String>> = deviceContacts.query(Uri.parse("content://com.android.contacts/raw_contacts"),
        arrayOf("_id", "sourceid"), "account_name = ?", arrayOf("ada@example.net"), null).use { raw ->
        generateSequence { if (raw.moveToNext()) raw.getString(1) to raw.getLong(0) else null }.toList()
    }.associate { (sourceId, id) ->
        sourceId to deviceContacts.query(Uri.parse("content://com.android.contacts/data"), null, "raw_contact_id = ?",
            arrayOf("$id"), null).use { data ->
            generateSequence { if (data.moveToNext()) data else null }.map { row ->
                row.getString(row.getColumnIndex("mimetype")).substringAfterLast('/') + ": " +
                    (1..15).mapNotNull { row.getString(row.getColumnIndex("data$it"))?.ifEmpty { null } }.joinToString(", ")
            }.toSet()
        }
    }

    /** Stand-in for the device's contacts provider, which Robolectric lacks: raw contacts and their data rows. */
    class DeviceContacts : ContentProvider() {
        /**
         * Created with no path, so the database lives in memory and is gone once closed.
         */
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT, sourceid TEXT, sync1 TEXT)")
            // data1 to data15 are all text; contacts() reads all fifteen and skips null and empty
            // values.
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, ${(1..15).joinToString { "data$it TEXT" }})")
            // As a sync adapter's delete does, removing a raw contact removes its data.
            db.execSQL("CREATE TRIGGER gone AFTER DELETE ON raw_contacts BEGIN DELETE FROM data WHERE raw_contact_id = old._id; END")
            return true
        }

        /**
         * The table is the URI's first path segment, so .../raw_contacts queries raw_contacts; a
         * query string on the URI does not change it.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
            db.query(uri.pathSegments[0], projection, selection, args, null, null, order)
        /**
         * Returns the URI with the new row id appended, e.g. .../raw_contacts/7; a failed insert
         * appends -1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[0], null, values))
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
            db.update(uri.pathSegments[0], values, selection, args)
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(uri.pathSegments[0], selection, args)
        override fun getType(uri: Uri): String? = null
        override fun shutdown() = db.close()
    }

    @Test
    fun contentAvailablePushClearsNotificationsOfMailReadElsewhere() {
        // The alert said unseen; the mail was then read elsewhere (the push carries seen = true as the shade's state).
        receive("""{"userId":"u1000","alert":{"@type":"EmailDelivery","from":"Bob","subject":"Lunch","preview":"Noon",
            "accountId":"u1000","emailId":"M1","threadId":"T1","mailboxIds":{"mb-inbox":true},"keywords":{"${'$'}seen":true}}}""",
            """{"alert":{"title":"New mail"}}""")
        // One email alert posts two notifications: the email and its group summary.
        assertEquals(2, manager.activeNotifications.size)
        // This push has no alert and carries only content-available in aps.
        receive("""{"userId":"u1000"}""", """{"content-available":1}""")
        assertEquals(0, manager.activeNotifications.size)
    }

    @Test
    fun signInAddsTheAccountWhosePushedSyncWritesTheContactsUntilSignOut() {
        val account = signInWithContacts()
        // Permissions and master sync are turned on so that a sync can be requested.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        ContentResolver.setMasterSyncAutomatically(true)
        receive("""{"userId":"u1000"}""", """{"content-available":1}""")
        // The shadow counts sync requests per account and authority; the push is expected to make
        // exactly one.
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests)

        // hasError is true for hard or soft errors, so this needs both to be absent.
        assertFalse(runSync(account).hasError())
        // Each entry is one data row: the MIME subtype, then the non-empty data columns in order,
        // with type values taken from platform constants.
        assertEquals(setOf("name: Bob, Sender", "email_v2: bob@example.net, ${Email.TYPE_WORK}",
            "phone_v2: +44 20 7946 0001, ${Phone.TYPE_MOBILE}", "organization: Sender & Co, Courier", "note: Met at the fair",
            "postal-address_v2: ${StructuredPostal.TYPE_HOME}, 1 High Street, London, N1 1AA, United Kingdom",
            "contact_event: 1980-04-02, ${Event.TYPE_BIRTHDAY}"), contacts()["C1"])
        // A custom email type carries its label, board, in the next column; a birthday without a
        // year is written as --12-24.
        assertEquals(setOf("name: Carol, Boss, Dr", "email_v2: carol@example.net, ${Email.TYPE_CUSTOM}, board",
            "contact_event: --12-24, ${Event.TYPE_BIRTHDAY}"), contacts()["C2"])

        // The next sync asks for what changed since: one contact changed, one removed.
        server.store.setContact("u1000", "C1", mapOf("jobTitle" to "Head Courier"))
        // C2's data rows go with its raw contact through the provider's trigger.
        server.store.removeContact("u1000", "C2")
        assertFalse(runSync(account).hasError())
        assertEquals(setOf("C1"), contacts().keys)
        // C1's organization row now carries the changed job title.
        assertTrue("organization: Sender & Co, Head Courier" in contacts()["C1"]!!)

        (app.component().notificationRepositoryProvider.get() as NotificationHandler).logOutUserUseCase(UserId("u1000"))
        // Logging the user out removes the device account that sign-in added.
        assertEquals(0, AccountManager.get(app).getAccountsByType("com.syredor.app").size)
    }

    @Test
    fun aRefusedOrFailedCallFailsTheSyncAndWritesNothing() {
        val account = signInWithContacts()
        server.failNext(401)
        // A 401 on the next call is counted as one auth exception.
        assertEquals(1L, runSync(account).stats.numAuthExceptions)
        server.failNext(503)
        // A 503 is reported as a soft error.
        assertTrue(runSync(account).hasSoftError())
        // Neither failed sync wrote any raw contact.
        assertEquals(emptyMap<String, Set<String>>(), contacts())
    }

    @Test
    fun disableSyncActionTurnsOffContactsSyncOfEveryUser() {
        val account = Account("ada@example.net", "com.syredor.app")
        // Added straight to the account manager; no sign-in is needed for this action.
        shadowOf(AccountManager.get(app)).addAccount(account)
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true)
        app.sendBroadcast(Intent(app, NotificationReceiver::class.java).setAction("com.syredor.core.notificationService.disableSync"))
        // Delivery to the receiver runs on the main looper, so it is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY))
    }
}
