/*
 * Fakes a long-press by setting the web view's hit-test result, then has the screen fill a real
 * ContextMenuBuilder and clicks items by title. Each click is checked through its effect: the
 * clipboard, the next started activity, or the last script sent to the page. Items are compared in
 * order, so the menu's item order is part of what is checked.
 */
package app.compose

import app.bridge.MainScreen
import android.content.ClipboardManager
import android.content.Intent
import android.view.ContextMenu
import android.webkit.WebView.HitTestResult
import com.syredor.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Long-pressing a link, address, phone number or place in the page offers its menu, each item doing its job. */
@RunWith(RobolectricTestRunner::class)
class LinkMenuTest : MainScreen() {


    /** The menu the screen builds for a long-press on [extra] of [type], as its item titles and items. */
    private fun longPress(type: Int, extra: String): ContextMenu {
        // The screen builds its menu from the web view's hit-test result, so the result is set
        // before onCreateContextMenu runs. A null menuInfo is passed.
        val webView = screen.webView!!
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra))
        val menu = com.android.internal.view.menu.ContextMenuBuilder(screen)
        screen.onCreateContextMenu(menu, webView, null)
        return menu
    }

    /**
     * Titles are listed in menu order, so the assertions also fix the item order.
     */
    private fun ContextMenu.titles() = (0 until size()).map { getItem(it).title.toString() }

    private fun ContextMenu.click(title: Int) {
        // single() fails if no item, or more than one, has the title.
        val item = (0 until size()).map { getItem(it) }.single { it.title == context.getString(title) }
        (this as com.android.internal.view.menu.MenuBuilder).performItemAction(item, 0)
        // idle() lets the click's work run before the caller checks the clipboard or started
        // activities.
        idle()
    }

    /**
     * nextStartedActivity consumes the intent it returns, so each call yields the launch of the
     * latest click.
     */
    private fun started() = shadowOf(screen).nextStartedActivity

    @Test
    fun eachKindOfLinkGetsItsMenu() {
        open()
        signIn()
        // Shorthand for resolving the string resources that the menu titles come from.
        val s = { id: Int -> context.getString(id) }

        val link = longPress(HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/page")
        assertEquals(listOf(s(R.string.menu_open_link), s(R.string.menu_copy_link_address)), link.titles())
        link.click(R.string.menu_copy_link_address)
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals("https://example.org/page", clipboard.primaryClip!!.getItemAt(0).text)
        link.click(R.string.menu_open_link)
        assertEquals("https://example.org/page", started().data.toString())

        val email = longPress(HitTestResult.EMAIL_TYPE, "c@example.org")
        assertEquals(listOf(s(R.string.menu_email), s(R.string.menu_copy_email_address)), email.titles())
        email.click(R.string.menu_email)
        // Email does not start an activity. It asks the page to compose, with the address prefixed
        // by mailto:.
        assertEquals("FM.doAction('goCompose', {\"mailto\":\"mailto:c@example.org\"});", scripts.last())

        val phone = longPress(HitTestResult.PHONE_TYPE, "tel:+4412345")
        assertEquals(listOf(s(R.string.menu_call), s(R.string.menu_message), s(R.string.menu_copy_phone_number)), phone.titles())
        phone.click(R.string.menu_call)
        // Call opens the dialer with the tel: URI as given.
        assertEquals(Intent.ACTION_DIAL to "tel:+4412345", started().let { it.action to it.data.toString() })
        phone.click(R.string.menu_message)
        // Message keeps the number but switches the scheme from tel: to sms:.
        assertEquals("sms:+4412345", started().data.toString())
        phone.click(R.string.menu_copy_phone_number)
        // Copy puts the bare number on the clipboard, without tel:.
        assertEquals("+4412345", clipboard.primaryClip!!.getItemAt(0).text)

        val place = longPress(HitTestResult.GEO_TYPE, "48.85,2.35")
        assertEquals(listOf(s(R.string.menu_maps), s(R.string.menu_navigate), s(R.string.menu_copy_coordinates)), place.titles())
        place.click(R.string.menu_maps)
        // Maps opens geo: plus the raw coordinates.
        assertEquals("geo:48.85,2.35", started().data.toString())
        place.click(R.string.menu_navigate)
        // Navigate adds the same coordinates again as the q parameter. The check just below shows
        // that app links produce an empty menu.
        assertEquals("geo:48.85,2.35?q=48.85,2.35", started().data.toString())

        // Links of the web app itself get no menu.
        assertEquals(0, longPress(HitTestResult.SRC_ANCHOR_TYPE, "${server.appUrl}?u=u1000").size())
    }
}
