package com.syredor.jmap

import app.di.ApplicationHolder
import app.network2.ApiEndpointFactory
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.api.JmapApiException
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailBoxRole
import com.syredor.jmap.models.email.MailboxId
import inject.MoshiProvider
import json.MoshiFactory
import mailserver.JmapServer
import mailserver.MailStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The JMAP calls of the notification actions (J17), the mailbox refresh (J34), the configuration
 * file (J8) and blob upload/download (J24/J26), sent by the app's client to the mail server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class JmapApiServiceTest {
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    private val credentials = Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")
    private lateinit var api: JmapApiService

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication() as SyredorApplication
        val moshi = MoshiFactory(ApplicationHolder(app), 0).get() as Moshi
        val endpoints = ApiEndpointFactory(MoshiProvider.wrap(javax.inject.Provider { Any() }), moshi,
            OkHttpClient(), OkHttpClient()).createEndpoints(server.apiUrl)
        api = JmapApiService(endpoints.configurator, endpoints.api, endpoints.blobApi)
    }

    @After
    fun tearDown() = server.close()

    private fun email(id: String) = server.store.email("u1000", id)!!

    @Test
    fun archiveMovesTheEmailAndMarksItSeen() {
        api.moveMessageAll(MailboxId("mb-archive"), credentials, EmailId("M1"))
        val email = api.getEmailChanges(credentials, listOf(EmailId("M1"))).single()
        assertEquals(mapOf(MailboxId("mb-archive") to true), email.mailboxIds)
        assertTrue(email.keywords.seen)
        val call = server.calls.last()
        assertEquals("Bearer token-1", call.headers["Authorization"])
        assertEquals("sid=1", call.headers["Cookie"])
        assertEquals("u=u1000", call.query)
    }

    @Test
    fun archiveFromSeveralMailboxesKeepsTheGivenOnes() {
        api.moveMailboxes(mapOf(MailboxId("mb-work") to true), credentials, EmailId("M2"))
        assertEquals(mapOf("mb-work" to true), email("M2")["mailboxIds"])
        assertEquals(true, (email("M2")["keywords"] as Map<*, *>)["\$seen"])
    }

    @Test
    fun pinAndMarkReadPatchOneKeywordOnly() {
        api.pinMessage(credentials, EmailId("M1"))
        assertEquals(mapOf("\$flagged" to true), email("M1")["keywords"])
        api.markMessageRead(credentials, EmailId("M1"))
        assertEquals(mapOf("\$flagged" to true, "\$seen" to true), email("M1")["keywords"])
        assertEquals(mapOf("mb-inbox" to true), email("M1")["mailboxIds"])
    }

    @Test
    fun mailboxRolesAndDisplayName() {
        val roles = api.getMailboxes(credentials).associate { it.role to it.id }
        assertEquals(MailboxId("mb-archive"), roles[MailBoxRole.ARCHIVE])
        assertEquals(MailboxId("mb-junk"), roles[MailBoxRole.JUNK])
        assertEquals("Ada Example", api.getPreferences(credentials).userPrefs.displayName)
    }

    @Test
    fun unauthorisedReplyThrowsWithItsCode() {
        try {
            api.markMessageRead(credentials.copy(sessionToken = "old"), EmailId("M1"))
            fail()
        } catch (e: JmapApiException) {
            assertEquals(401, e.returnCode)
            assertFalse(e.emptyResponse)
        }
    }

    @Test
    fun unavailableServerThrowsWithItsCode() {
        server.failNext(503)
        try {
            api.pinMessage(credentials, EmailId("M1"))
            fail()
        } catch (e: JmapApiException) {
            assertEquals(503, e.returnCode)
        }
    }

    @Test
    fun jmapErrorResponseThrows() {
        try {
            api.getMailboxes(credentials.copy(accountId = AccountId("nobody")))
            fail()
        } catch (e: JsonDataException) {
            assertTrue(e.message!!.contains("accountNotFound"))
        }
    }

    @Test
    fun configuratorIsRead() {
        val configurator = api.getConfigurator(server.configuratorUrl)
        assertEquals(listOf("production", "beta"), configurator.endpoints.map { it.name })
        assertEquals(server.appUrl, configurator.endpoints[0].appUrl)
        assertEquals(1L, configurator.minVersion["Android"])
    }

    @Test
    fun uploadedBlobCanBeDownloaded() {
        val reply = api.uploadFile(credentials, server.uploadUrl + "u1000/", "hello".toRequestBody("text/plain".toMediaType()))
        val blobId = Regex("\"blobId\":\"(\\w+)\"").find(reply.body)!!.groupValues[1]
        assertEquals("hello", api.downloadFile(server.downloadUrl + "u1000/$blobId/hello.txt").string())
    }
}
