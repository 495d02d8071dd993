/*
 * Runs the whole app screen with two sample accounts. Each account gets a launcher shortcut
 * labelled with its display name. Delivering one shortcut's intent to the running activity reloads
 * the page for that account, and signing one account out removes all the shortcuts.
 */
package app.bridge

import android.Manifest
import android.app.Application
import android.content.pm.ShortcutManager
import com.syredor.jmap.models.core.UserId
import mailserver.MailStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * From the page: two accounts signed in through app.didLogin get one launcher shortcut each
 * (after the refresh the page's getPushConfig starts); a shortcut switches the running screen to
 * its account; signing one out leaves no shortcuts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesOnDevice::class])
class AccountsBridgeTest : MainScreen() {
    /**
     * The shortcuts the app publishes are read back from the system's ShortcutManager.
     */
    private val shortcuts = context.getSystemService(ShortcutManager::class.java)

    @Test
    fun eachAccountGetsAShortcutThatSwitchesToIt() {
        val ada = server.store.accounts.getValue("u1000")
        // A second account, u3000, shares u1000's mailboxes and has its own display name.
        server.store.accounts["u3000"] =
            MailStore.Account(mutableMapOf("displayName" to "Bob Example"), ada.mailboxes, LinkedHashMap(), mutableMapOf())
        // With the permission already granted, getPushConfig goes ahead without asking for it.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        signIn("u1000")
        // The latest sign-in becomes the current user.
        signIn("u3000")
        assertEquals(UserId("u3000"), settings.currentUserOrNull)
        page.getPushConfig()
        // The shortcuts are published off the main thread, so the test polls for them.
        waitFor { shortcuts.dynamicShortcuts.size == 2 }
        assertEquals(mapOf("u1000" to "Ada Example", "u3000" to "Bob Example"),
            shortcuts.dynamicShortcuts.associate { it.id to it.shortLabel.toString() })

        // The shortcut's own intent is delivered to the running activity, as the launcher would
        // deliver it.
        controller.newIntent(shortcuts.dynamicShortcuts.single { it.id == "u1000" }.intent)
        idle()
        assertEquals(UserId("u1000"), settings.currentUserOrNull)
        assertEquals("${server.appUrl}?u=u1000&theme=light", shadowOf(screen.webView).lastLoadedUrl)
        assertEquals("Switched to ada@example.net", ShadowToast.getTextOfLatestToast())

        page.didLogout("u1000")
        idle()
        assertEquals(0, shortcuts.dynamicShortcuts.size)
    }
}
