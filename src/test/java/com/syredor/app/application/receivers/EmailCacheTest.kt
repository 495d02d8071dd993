/*
 * Checks that an email push makes the app fetch the alerted mail in the background, store it
 * gzip-compressed in the session repository's cache, and hand it out only once. The test points
 * the app's settings at a local JmapServer and gives u1000 authenticated credentials. It delivers
 * a sealed push and polls until the cache holds M1. It then delivers the same push again and
 * compares the Email/get request counts from before and after. Finally it reads the cache,
 * decompresses the single entry and checks that a second read is empty.
 */
package com.syredor.app.application.receivers

import app.account.SessionComponent
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import mailserver.JmapServer
import mailserver.MailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.zip.GZIPInputStream

/** The alerted email is fetched in the background and handed to the page once, from the cache. */
@RunWith(RobolectricTestRunner::class)
class EmailCacheTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))

    /**
     * Closes the server after each test.
     */
    @After
    fun tearDown() = server.close()

    @Test
    fun alertedEmailIsCachedCompressedAndHandedOutOnce() {
        val settings = app.component().preferenceProvider.get()
        // These credentials produce the "Bearer token-1" header that the final server-call
        // assertion looks for.
        settings.apiUrl = server.apiUrl
        settings.allUsers = setOf(UserId("u1000"))
        settings.getSession(UserId("u1000")).accountSession.credentials =
            Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")

        val json = """{"userId":"u1000","alert":{"@type":"EmailDelivery","from":"Bob","subject":"Lunch","preview":"Noon",
            "accountId":"u1000","emailId":"M1","threadId":"T1","mailboxIds":{"mb-inbox":true},"keywords":{}}}"""
        // sealedPush encrypts the JSON with the app's key. The aps entry adds the plain title that
        // is shown if decryption fails.
        val push = sealedPush(app, json) + ("aps" to """{"alert":{"title":"New mail"}}""")
        deliverPush(push)

        val repository = (app.component().sessionComponentProvider.get() as SessionComponent).session
        // The fetch runs off the test thread, so the test polls every 50 ms for up to 10 s. If the
        // deadline passes, the assertions below fail instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (!repository.hasCachedEmail(EmailId("M1")) && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // a second push for the same mail finds it cached: no second fetch, no second copy for the page
        val fetches = server.calls.count { it.body.contains("\"Email/get\"") }
        // The sleep gives any second fetch time to reach the server before the count is compared.
        deliverPush(push)
        Thread.sleep(500)
        assertEquals(fetches, server.calls.count { it.body.contains("\"Email/get\"") })

        // Exactly one entry must be present, keyed by the email id M1.
        val cached = repository.loadCachedResponses("u1000")
        assertEquals(listOf("M1"), cached.map { it.requestId })
        // The cached content is gzip bytes, and decompressing it must give the mail's body text
        // from the sample store.
        val body = GZIPInputStream(cached.single().email!!.content!!.inputStream()).reader().readText()
        assertTrue(body.contains("Lunch on Friday?"))
        assertTrue(server.calls.any { it.body.contains("\"Email/get\"") && it.headers["Authorization"] == "Bearer token-1" })
        // A second load returns nothing: reading the cache hands each entry out once.
        assertEquals(emptyList<Any>(), repository.loadCachedResponses("u1000"))
    }
}
