package app.bridge

import android.Manifest
import android.app.Application
import app.cookies.CookieUtils
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.MailboxId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * From the page: app.didLogin with the stand-in's JMAP session stores the account with the
 * user's own cookies; the page's getPushConfig that follows refreshes its mailbox roles and
 * display name from the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesOnDevice::class])
class SignInBridgeTest : MainScreen() {
    private val user = UserId("u1000")

    @Test
    fun didLoginStoresTheAccountAndRefreshesItsMailboxes() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        CookieUtils.cookieManager.value.setCookie(server.apiUrl, "u2000_sid=2")
        // Neither a payload that does not parse nor a session without a primary mail account is
        // stored; the login stream goes on to the next.
        page.didLogin("not a session")
        val noMail = sessionJson().replace("\"primaryAccounts\": {\"https://www.syredor.com/dev/mail\"", "\"primaryAccounts\": {\"x\"")
        page.didLogin("""{"session": $noMail}""")
        idle()
        assertFalse(user in settings.allUsers)

        signIn()
        assertEquals(Credentials.Authenticated(AccountId("u1000"), user, "u1000_sid=1", "token-1"),
            settings.getSession(user).accountSession.credentials)
        assertEquals(user, settings.currentUserOrNull)
        assertEquals(server.apiUrl, settings.apiUrl)
        assertEquals(user, screen.viewModel.sessionSubject.value!!.userId)

        page.getPushConfig()
        val stored = settings.getSession(user)
        waitFor { stored.displayNameInternal.isNotEmpty() && scripts.any { "setPushConfig" in it } }
        assertEquals("Ada Example", stored.displayName)
        assertEquals(listOf("mb-inbox", "mb-archive", "mb-junk", "mb-trash").map { MailboxId(it) },
            listOf(stored.inboxMailboxId, stored.archiveMailboxId, stored.spamMailboxId, stored.trashMailboxId))
        // a new account's notifications carry the default action buttons
        assertEquals(listOf("reply", "archive", "delete"), listOf(stored.notificationAction1, stored.notificationAction2, stored.notificationAction3))
        assertEquals(setOf("UserPreferences/get", "Mailbox/get"),
            server.calls.map { it.body.substringAfter("[[\"").substringBefore('"') }.toSet())
    }
}
