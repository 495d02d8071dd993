/*
 * Drives WebViewActivity with the intents that the app's notifications and shortcuts carry, and
 * checks the navigation scripts it queues for the page. Notifications come from
 * PushNotificationFactory, which shares one GetNotificationIdUseCase with its pending-intent
 * factory. They are posted to the NotificationManager, and their pending intents are unwrapped
 * with savedIntent before being passed to open. signIn leaves two signed-in users with u1 current,
 * so each test can see whether a tap switches to u2. open must run before scripts, because it sets
 * the screen that scripts reads.
 */
package com.syredor.app.ui.webview

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ShortcutManager
import app.notification.GetNotificationIdUseCase
import app.notification.NotificationPendingIntentFactory
import app.notification.PushNotificationFactory
import app.account.SessionComponent
import com.syredor.app.application.SyredorApplication
import com.syredor.app.data.domain.notifications.Email
import com.syredor.app.data.domain.notifications.Event
import com.syredor.app.data.domain.notifications.MessageId
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import com.syredor.jmap.models.calendar.CalendarEventId
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.EmailKeywords
import com.syredor.jmap.models.email.MailboxId
import com.syredor.jmap.models.email.ThreadId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** A tap on a notification the app built opens the main screen, which tells the page where to go. */
@RunWith(RobolectricTestRunner::class)
class OpenFromNotificationTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings = app.component().preferenceProvider.get()
    /**
     * The test calls this same instance directly as ids(sealed) to get the notification id for a
     * message id. It then checks that the notification posted under that id was cancelled.
     */
    private val ids = GetNotificationIdUseCase()
    private val factory = PushNotificationFactory(app, settings, ids, NotificationPendingIntentFactory(app, ids))
    private val notifications = app.getSystemService(NotificationManager::class.java)

    private val mail = PushNotificationAlert.EmailAlert(UserId("u2"), Email("EmailDelivery", "Ann", "Lunch", "Noon",
        AccountId("a-u2"), EmailId("e1"), ThreadId("t1"), mapOf(MailboxId("inbox") to true, MailboxId("old") to false), EmailKeywords(false)))
    private val event = PushNotificationAlert.CalendarAlert(UserId("u2"), Event("CalendarAlert",
        "2030-01-01T09:00:00Z", false, "Standup", "Room 4", AccountId("a-u2"), CalendarEventId("ev1"), "2030-01-01T10:00:00"))

    @Before
    fun signIn() {
        listOf("u1", "u2").forEach {
            settings.getSession(UserId(it)).accountSession.credentials =
                Credentials.Authenticated(AccountId("a-$it"), UserId(it), "sid=1", "token-1")
        }
        settings.allUsers = setOf(UserId("u1"), UserId("u2"))
        settings.currentUser = UserId("u1")
        // Gives u2's mail notification a Reply action, which the first test picks by its title.
        settings.getSession(UserId("u2")).notificationAction1 = "REPLY"
        // This address is what the "Switched to" toast shows when a tap moves to u2.
        settings.getSession(UserId("u2")).emailAddress = "ann@example.test"
    }

    private lateinit var screen: ActivityController<WebViewActivity>

    /** Opens the main screen with [intent]; the scripts it queued for the page, the page's bookkeeping left out. */
    private fun open(intent: Intent): List<String> {
        screen = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        return scripts()
    }

    /**
     * Keeps only the navigation scripts, whose action names start with "go", and drops the page's
     * other bookkeeping.
     */
    private fun scripts() = screen.get().webViewClient.jsQueue.map { it.first }.filter { it.startsWith("FM.doAction('go") }

    @Test
    fun mailReplyEventAndInboxNotificationsOpenTheirPlaceInTheirAccount() {
        // Two alerts yield more than two notifications. The first two are the mail and the event.
        // built.last() is a further one, whose tap the test expects to open the inbox.
        val built = factory.buildNotifications(listOf(mail, event))
        built.forEach { notifications.notify(it.id, it.notification) }
        val (mailNote, eventNote) = built

        // The mailbox map passed to the page keeps only the entries set to true, so "old" is
        // dropped.
        assertEquals(listOf("""FM.doAction('goMessage', {"accountId":"a-u2","emailId":"e1","threadId":"t1","mailboxIds":{"inbox":true}});"""),
            open(shadowOf(mailNote.notification.contentIntent).savedIntent))
        // Tapping a notification of another account makes that account current and announces it in
        // a toast.
        assertEquals(UserId("u2"), settings.currentUser)
        assertEquals("Switched to ann@example.test", ShadowToast.getTextOfLatestToast())
        // Opening the mail also cancels its notification.
        assertTrue(shadowOf(notifications).activeNotifications.none { it.id == mailNote.id })

        val reply = mailNote.notification.actions.single { it.title == "Reply" }
        assertEquals(listOf("""FM.doAction('goReply', {"accountId":"a-u2","emailId":"e1"});"""),
            open(shadowOf(reply.actionIntent).savedIntent))
        // A reply tap additionally sends a removeNotifications broadcast, which is the last
        // broadcast seen.
        assertEquals("com.syredor.core.notificationService.removeNotifications", shadowOf(app).broadcastIntents.last().action)

        val opened = open(shadowOf(eventNote.notification.contentIntent).savedIntent).single()
        // Only the action name and the event id are checked, leaving the rest of the event's
        // fields unpinned.
        assertTrue(opened, opened.startsWith("FM.doAction('goCalendarEvent', {") && opened.contains("\"calendarEventId\":\"ev1\""))
        assertTrue(shadowOf(notifications).activeNotifications.none { it.id == eventNote.id })

        assertEquals(listOf("""FM.doAction('goMailbox', {"role":"inbox"});"""), open(shadowOf(built.last().notification.contentIntent).savedIntent))
    }

    @Test
    fun anAccountShortcutOnlySwitchesAndAnUndecryptedMailOpensTheInbox() {
        (app.component().sessionComponentProvider.get() as SessionComponent).session.updateAppShortcutsUseCase(Unit)
        val shortcut = app.getSystemService(ShortcutManager::class.java).dynamicShortcuts.single { it.id == "u2" }
        // The shortcut switches the account but queues no navigation.
        assertEquals(emptyList<String>(), open(shortcut.intent!!))
        assertEquals(UserId("u2"), settings.currentUser)

        // the inbox intent of a mail that could not be decrypted (no account: the current one stays)
        val sealed = MessageId("77")
        // Posts a notification under the id that ids gives for message id "77", so the next steps
        // can check that opening the screen cancels it.
        notifications.notify(ids(sealed), factory.buildNotifications(listOf(mail)).first().notification)
        // An intent carrying only a message id, with no account, opens the inbox.
        assertEquals(listOf("""FM.doAction('goMailbox', {"role":"inbox"});"""), open(WebViewActivity.createIntent(app, messageId = sealed)))
        // Without an account in the intent, the current user stays u2.
        assertEquals(UserId("u2"), settings.currentUser)
        assertTrue(shadowOf(notifications).activeNotifications.none { it.id == ids(sealed) })
    }

    @Test
    fun aTapIsHandledOnceAndNotAtAllWithoutASignedInUser() {
        // The tap's intent is taken from a built notification without posting it.
        val tap = shadowOf(factory.buildNotifications(listOf(mail)).first().notification.contentIntent).savedIntent
        open(Intent(app, WebViewActivity::class.java))
        // Delivers the tap to an already running screen and then pauses and resumes it, so the tap
        // could be seen twice.
        screen.newIntent(tap).pause().resume()
        ShadowLooper.idleMainLooper()
        // Exactly one navigation script shows that the tap was handled once, despite the resume.
        assertEquals(1, scripts().size)

        // Signs u1 out and keeps u1 current, so there is no signed-in current user.
        settings.getSession(UserId("u1")).accountSession.credentials = Credentials.NotAuthenticated
        settings.currentUser = UserId("u1")
        // A copy of the same tap, given to a fresh screen, queues nothing and does not switch the
        // current user to u2.
        assertEquals(emptyList<String>(), open(Intent(tap)))
        assertEquals(UserId("u1"), settings.currentUser)
    }
}
