package app.bridge

import android.Manifest
import android.accounts.AccountManager
import android.app.Application
import android.app.NotificationManager
import com.syredor.app.application.receivers.deliverPush
import com.syredor.app.application.receivers.sealedPush
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * From the page: app.didLogout removes the signed-in account's notifications, channels, system
 * account and settings; an HTTP 401 from the stand-in during the mailbox refresh removes the user too.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesOnDevice::class])
class SignOutBridgeTest : MainScreen() {
    private val user = UserId("u1000")
    private val notifications = context.getSystemService(NotificationManager::class.java)
    private val accounts = AccountManager.get(context)

    /** A new-mail push for the user, sealed with the app's key as the server seals it. */
    private fun newMailPush() {
        val json = """{"userId":"u1000","alert":{"@type":"EmailDelivery","from":"Bob","subject":"Lunch","preview":"Noon?",
            "accountId":"u1000","emailId":"M1","threadId":"T1","mailboxIds":{"mb-inbox":true},"keywords":{}}}"""
        deliverPush(sealedPush(context, json) + ("aps" to """{"alert":{"title":"New mail"}}"""))
        idle()
    }

    /** Signs in from the page, which sets up the account's channels, and shows a new mail's notification and summary. */
    private fun signedInWithAMailShown() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        signIn()
        page.getPushConfig()
        waitFor { notifications.getNotificationChannel("u1000.default") != null }
        newMailPush()
        assertEquals(2, notifications.activeNotifications.size)
    }

    @Test
    fun didLogoutAndAnExpiredTokenRemoveTheAccount() {
        signedInWithAMailShown()

        page.didLogout("u1000")
        idle()
        assertFalse(user in settings.allUsers)
        assertNull(settings.currentUserOrNull)
        assertEquals(0, accounts.getAccountsByType("com.syredor.app").size)
        assertNull(notifications.getNotificationChannel("u1000.default"))
        assertNull(notifications.getNotificationChannel("u1000.calendar"))
        assertEquals(0, notifications.activeNotifications.size)

        // The server answers 401 to a token it does not know: the refresh signs the user out.
        signIn(token = "token-expired")
        assertEquals(user, settings.currentUserOrNull)
        page.getPushConfig()
        waitFor { settings.currentUserOrNull == null }
        assertFalse(user in settings.allUsers)
    }

    /** From the page: a mail the user has read in the page drops its notification and the summary. */
    @Test
    fun pageDismissesTheNotificationOfAMailItShows() {
        signedInWithAMailShown()

        page.updateNotifications("""{"dismissEmailIds":["M1"]}""")
        idle()
        assertEquals(0, notifications.activeNotifications.size)
    }
}
