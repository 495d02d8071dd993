/*
 * Drives the login and session-migration use cases directly under Robolectric, with no screen,
 * against a local JMAP server that serves the sample mail. Each test builds a Session from the
 * session.json resource and runs LogInUseCase with a cookie string. It then checks what
 * AppSettings holds and, in the first test, makes a mailbox call through the returned
 * JmapApiService. The cookie tests then put cookies for the server's URL into the shared cookie
 * manager and run MigrateSessionUseCase, which the tests expect to rewrite or clear the stored
 * credentials.
 */
package app.account

import app.cookies.CookieUtils
import app.di.AppComponent
import app.network2.ApiEndpointFactory
import app.push.cache.LogInUseCase
import app.push.cache.LogInUseCaseParams
import app.push.cache.MigrateSessionUseCase
import app.push.cache.MigrateSessionUseCaseParams
import app.settings.AppSettings
import com.squareup.moshi.Moshi
import com.syredor.app.data.domain.models.Session
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.SessionObject
import com.syredor.jmap.models.core.UserId
import inject.MoshiProvider
import mailserver.JmapServer
import mailserver.MailStore
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import reader.PreferenceReader

/**
 * Sign-in's data side: the session the page hands over after its login is stored, and JMAP calls then
 * go to the session's API URL (here the mail server stand-in); later cookie upkeep narrows the
 * stored cookies to the user's own.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server, and tearDown
     * closes it.
     */
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    private val component = PreferenceReader.from(RuntimeEnvironment.getApplication()).component() as AppComponent
    private val settings: AppSettings = component.preferenceProvider.get()
    private val moshi: Moshi = component.moshiProvider.get()
    private val user = UserId("u1000")
    // The app's cookie store (the WebView's), kept for the whole process: emptied for each test.
    private val cookies = CookieUtils.cookieManager.value.apply { removeAllCookies(null) }

    @After
    fun tearDown() = server.close()

    private fun session(): Session {
        // The {apiUrl} placeholder is replaced so the session's API URL is this server's address;
        // the !! fails the test if the resource is missing.
        val json = javaClass.getResource("/mailserver/session.json")!!.readText().replace("{apiUrl}", server.apiUrl)
        return Session.fromSessionObject(moshi.adapter(SessionObject::class.java).fromJson(json)!!)
    }

    /**
     * Wraps one fixed object so every get() on the provider returns that same instance; the
     * caller's expected type picks T.
     */
    private fun <T : Any> provider(value: Any): MoshiProvider<T> = MoshiProvider.wrap(javax.inject.Provider<Any> { value })

    private fun logIn(cookies: String): JmapApiService {
        // The settings, the factory and the API service built here are the same objects handed to
        // LogInUseCase below.
        val factory = ApiEndpointFactory(provider(settings), moshi, OkHttpClient(), OkHttpClient())
        // Before the login the client points at an address that nothing answers.
        val endpoints = factory.createEndpoints("http://127.0.0.1:9/jmap/api/")
        val api = JmapApiService(endpoints.configurator, endpoints.api, endpoints.blobApi)
        // The same factory and api objects go to the use case, so its changes to their endpoints
        // show in the api returned.
        LogInUseCase(provider(settings), provider(factory), provider(api))(LogInUseCaseParams(session(), cookies))
        return api
    }

    /**
     * Migration gets the user and this server's API URL, the URL under which the cookie tests
     * store their cookies.
     */
    private fun migrate() = MigrateSessionUseCase(provider(settings))(MigrateSessionUseCaseParams(user, server.apiUrl))

    @Test
    fun signInStoresTheSessionAndPointsJmapCallsAtItsApiUrl() {
        // the user's start page carries the id from the first read of the user's settings on
        assertEquals("${settings.activeEndpoint.appUrl}?u=u1000", settings.buildUserUrl(user))
        // The cookie string passed here is stored unchanged as the credentials' cookies.
        val api = logIn("u1000_sid=1")
        val credentials = settings.getSession(user).accountSession.credentials as Credentials.Authenticated
        // The account id, the cookie string and token-1 come from the login's inputs and
        // session.json.
        assertEquals(Credentials.Authenticated(AccountId("u1000"), user, "u1000_sid=1", "token-1"), credentials)
        assertEquals(user, settings.currentUser)
        assertTrue(user in settings.allUsers)
        assertEquals(server.apiUrl, settings.apiUrl)
        assertEquals(256, settings.maxObjectsInGet)
        assertEquals("ab+/cdef", settings.getSession(user).accountSession.signingKey)
        assertEquals(listOf(AccountId("u1000")), settings.getSession(user).contactAccounts.map { it.accountId })
        // This call reaches the server only if login moved the API off the unreachable address set
        // in logIn; the sample store has 5 mailboxes for u1000.
        assertEquals(5, api.getMailboxes(credentials).size)
        assertEquals("/jmap/api/", server.calls.last().path)
    }

    @Test
    fun sessionWithoutCookiesIsNotStored() {
        // another account is signed in and current: it stays
        val other = UserId("u2000")
        // This account is set up directly in settings, without a login, as the one already signed
        // in.
        val signedIn = Credentials.Authenticated(AccountId("u2000"), other, "u2000_sid=2", "token-2")
        settings.getSession(other).accountSession.credentials = signedIn
        settings.allUsers = setOf(other)
        settings.currentUser = other
        // An empty cookie string makes the login store nothing.
        logIn("")
        assertFalse(user in settings.allUsers)
        assertEquals(Credentials.NotAuthenticated, settings.getSession(user).accountSession.credentials)
        assertEquals(setOf(other), settings.allUsers)
        assertEquals(other, settings.currentUser)
        assertEquals(signedIn, settings.getSession(other).accountSession.credentials)
    }

    @Test
    fun cookieUpkeepKeepsOnlyTheUsersCookies() {
        // The cookie string at login holds both the user's cookie and an unrelated one.
        logIn("u1000_sid=1; other=2")
        cookies.setCookie(server.apiUrl, "u1000_sid=3")
        cookies.setCookie(server.apiUrl, "u2000_sid=4")
        // Afterwards only the cookie with the user's u1000_ prefix, read from the cookie manager,
        // is kept: the login's string, other=2 and u2000_sid=4 are all gone.
        migrate()
        assertEquals("u1000_sid=3", (settings.getSession(user).accountSession.credentials as Credentials.Authenticated).cookies)
    }

    @Test
    fun cookieUpkeepSignsOutWhenNoCookieIsTheUsers() {
        logIn("u1000_sid=1")
        cookies.setCookie(server.apiUrl, "u2000_sid=4")
        migrate()
        // When only another user's cookie is found, the credentials drop to NotAuthenticated.
        assertEquals(Credentials.NotAuthenticated, settings.getSession(user).accountSession.credentials)
    }
}
