/*
 * Checks that mail cached from a push alert reaches the web page as a setIncomingNotifications
 * script, and only once, when the main screen starts with a signed-in user. cacheAlertedMail
 * points the API URL at a local JMAP server and caches the alerted mail through the session's
 * repository. resumeMainScreen starts the screen and returns the matching scripts it queued. The
 * order of steps matters: the first start comes before credentials are stored, so nothing may be
 * handed over and the cache must still hold the mail.
 */
package com.syredor.app.ui.webview

import android.content.Intent
import app.account.SessionComponent
import app.push.cache.EmailCacheFetcher
import com.syredor.app.application.SyredorApplication
import com.syredor.app.data.domain.notifications.Email
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.EmailKeywords
import com.syredor.jmap.models.email.MailboxId
import com.syredor.jmap.models.email.ThreadId
import kotlinx.coroutines.runBlocking
import mailserver.JmapServer
import mailserver.MailStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** The email cache's page side: mail cached from an alert is handed to the page when the main screen resumes signed in. */
@RunWith(RobolectricTestRunner::class)
class CachedMailToPageTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.component().preferenceProvider.get()
    /**
     * The session's repository both caches the mail and answers hasCachedEmail, so the test can
     * see whether the hand-over consumed it.
     */
    private val repository = (app.component().sessionComponentProvider.get() as SessionComponent).session
    /**
     * The server serves the messages in the sample resource and is closed after each test.
     */
    private val server = JmapServer(MailStore.fromResource("/mailserver/sample-mail.json"))
    private val user = UserId("u1000")
    private val credentials = Credentials.Authenticated(AccountId("u1000"), user, "sid=1", "token-1")

    @After
    fun tearDown() = server.close()

    private fun cacheAlertedMail() = runBlocking {
        // The API URL must point at the local server before caching, so the fetch reaches the
        // sample mail.
        settings.apiUrl = server.apiUrl
        val alert = PushNotificationAlert.EmailAlert(user, Email("EmailDelivery", "Bob", "Lunch", "Noon",
            AccountId("u1000"), EmailId("M1"), ThreadId("T1"), mapOf(MailboxId("mb-inbox") to true), EmailKeywords(false)))
        EmailCacheFetcher(repository).cacheEmails(credentials, alert, "n1")
    }

    private fun resumeMainScreen(): List<String> {
        val screen = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup()
        // Runs the tasks posted during setup, so the scripts queued afterwards are in jsQueue
        // before it is read.
        ShadowLooper.idleMainLooper()
        return screen.get().webViewClient.jsQueue.map { it.first }.filter { it.contains("setIncomingNotifications") }
    }

    @Test
    fun cachedMailReachesThePageOnceWhenTheUserIsSignedIn() {
        settings.allUsers = setOf(user)
        settings.currentUser = user
        cacheAlertedMail()

        // signed out: nothing is handed over and the cache keeps the mail
        assertEquals(emptyList<String>(), resumeMainScreen())
        assertTrue(repository.hasCachedEmail(EmailId("M1")))

        // Stored credentials make the current user signed in. Nothing else changes before the
        // second start.
        settings.getSession(user).accountSession.credentials = credentials
        val handed = resumeMainScreen().single()
        // "Lunch on Friday?" does not appear in the alert, whose subject is "Lunch". Finding it
        // shows that the mail fetched from the server reached the page, not just the alert's text.
        assertTrue(handed, handed.startsWith("FM.doAction('setIncomingNotifications', [") && handed.contains("Lunch on Friday?"))
        // A third start hands nothing over, so the cached mail is delivered once.
        assertEquals(emptyList<String>(), resumeMainScreen())
    }
}
