/*
 * Checks two parts of the push path that need no server. First, a new token passed to
 * FcmListenerService.onNewToken is emitted on the session repository's resultSubject. Second, the
 * content intent of a mail notification built by PushNotificationFactory opens WebViewActivity on
 * that message. The second test builds the factory directly from the settings, one
 * GetNotificationIdUseCase shared with the intent factory, and a hand-made EmailAlert. It then
 * reads the saved intent from the PendingIntent's shadow.
 */
package com.syredor.app.application.receivers

import app.account.SessionComponent
import app.notification.GetNotificationIdUseCase
import app.notification.NotificationPendingIntentFactory
import app.notification.PushNotificationFactory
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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Token refresh and the notification tap's intent side: what the app gets from Firebase and what a tap opens. */
@RunWith(RobolectricTestRunner::class)
class TokenAndOpenIntentTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication

    @Test
    fun newFcmTokenReachesTheRepositorysTokenStream() {
        val repository = (app.component().sessionComponentProvider.get() as SessionComponent).session
        // Subscribing before onNewToken is called means the token is caught as it is emitted.
        val tokens = repository.resultSubject.test()
        Robolectric.setupService(FcmListenerService::class.java).onNewToken("token-2")
        // assertValue requires that exactly one value arrived, token-2, with nothing before it.
        tokens.assertValue("token-2")
    }

    @Test
    fun tappingAMailNotificationOpensTheMessageInTheWebView() {
        val settings = app.component().preferenceProvider.get()
        settings.getSession(UserId("u1")).accountSession.credentials =
            Credentials.Authenticated(AccountId("a1"), UserId("u1"), "sid=1", "token-1")
        // The same id source is passed to both the notification factory and the intent factory.
        val ids = GetNotificationIdUseCase()
        // The mailbox map holds inbox as true and old as false.
        val alert = PushNotificationAlert.EmailAlert(UserId("u1"), Email("EmailDelivery", "Ann", "Lunch", "Noon",
            AccountId("a1"), EmailId("e1"), ThreadId("t1"), mapOf(MailboxId("inbox") to true, MailboxId("old") to false), EmailKeywords(false)))
        val notification = PushNotificationFactory(app, settings, ids, NotificationPendingIntentFactory(app, ids))
            .buildNotifications(listOf(alert)).first().notification
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals("com.syredor.app.ui.webview.WebViewActivity", open.component!!.className)
        assertEquals("com.syredor.core.mainActivity.INTENT_OPEN_MESSAGE", open.action)
        assertEquals("e1", open.getStringExtra("com.syredor.core.mainActivity.EXTRA_EMAIL_ID"))
        assertEquals("t1", open.getStringExtra("com.syredor.core.mainActivity.EXTRA_THREAD_ID"))
        // Only the mailbox mapped to true reaches the intent, so old is dropped.
        assertEquals(listOf("inbox"), open.getStringArrayExtra("com.syredor.core.mainActivity.EXTRA_MAILBOXES")!!.toList())
    }
}
