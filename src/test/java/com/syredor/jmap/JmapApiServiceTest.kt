/*
 * Builds the app's own JMAP client from its Moshi factory and endpoint factory, pointed at the
 * server's apiUrl. It then asks for mailboxes under an account the server doesn't have. The JMAP
 * error comes back as a JsonDataException whose message carries the error type, here
 * accountNotFound.
 */
package com.syredor.jmap

import app.di.ApplicationHolder
import app.network2.ApiEndpointFactory
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import inject.MoshiProvider
import json.MoshiFactory
import mailserver.JmapServer
import mailserver.MailStore
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's JMAP client against the mail server stand-in: a JMAP error answer (rather than an HTTP
 * failure, which the action and refresh tests cover) reaches the caller as an error.
 */
@RunWith(RobolectricTestRunner::class)
class JmapApiServiceTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh store and server, which
     * tearDown closes.
     */
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    /**
     * "u1000" is the account the sample mail holds, the same value as ServerTestBase.U.
     */
    private val credentials = Credentials.Authenticated(AccountId("u1000"), UserId("u1000"), "sid=1", "token-1")
    private lateinit var api: JmapApiService

    @Before
    fun setUp() {
        // The cast holds only if Robolectric created the manifest's application,
        // SyredorApplication.
        val app = RuntimeEnvironment.getApplication() as SyredorApplication
        val moshi = MoshiFactory(ApplicationHolder(app), 0).get() as Moshi
        // Both HTTP clients are plain OkHttpClient instances, and every endpoint points at
        // server.apiUrl.
        val endpoints = ApiEndpointFactory(MoshiProvider.wrap(javax.inject.Provider { Any() }), moshi,
            OkHttpClient(), OkHttpClient()).createEndpoints(server.apiUrl)
        api = JmapApiService(endpoints.configurator, endpoints.api, endpoints.blobApi)
    }

    @After
    fun tearDown() = server.close()

    @Test
    fun jmapErrorResponseThrows() {
        try {
            // copy keeps the session and token and swaps only the account id.
            api.getMailboxes(credentials.copy(accountId = AccountId("nobody")))
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail()
        } catch (e: JsonDataException) {
            assertTrue(e.message!!.contains("accountNotFound"))
        }
    }
}
