/*
 * Delivers share and link intents to the signed-in main screen and checks the goCompose actions it
 * hands to the page. The @Before step installs OtherAppFiles so that put() can hand out file URIs.
 * Each test calls open() and signIn() before deliver(), then reads the outcome from the scripts
 * list, filtered to goCompose calls in the order they were added.
 */
package app.compose

import app.bridge.MainScreen
import android.content.Intent
import android.net.Uri
import app.account.ComposeState
import com.syredor.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Shares and mailto: links handed to the running main screen become compose requests to the page. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest : MainScreen() {

    @Before
    fun otherApp() {
        OtherAppFiles.install()
    }


    /**
     * Only goCompose calls are kept, so other scripts the screen runs don't upset the counts or
     * last() below.
     */
    private fun composeRequests() = scripts.filter { it.startsWith("FM.doAction('goCompose', ") }

    @Test
    fun sharedTextAddressesAndFilesThenMailtoLinkOpenCompose() {
        // 3000 bytes gives the expected size 3000, and "milk" is 4 bytes, which gives size 4 for
        // the text file.
        val pdf = OtherAppFiles.put("notes.pdf", ByteArray(3000) { 1 })
        val txt = OtherAppFiles.put("list.txt", "milk".toByteArray())
        open()
        signIn()
        deliver(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putExtra(Intent.EXTRA_TEXT, "See you")
            .putExtra(Intent.EXTRA_SUBJECT, "Lunch")
            .putExtra(Intent.EXTRA_EMAIL, arrayOf("a@example.org", "b@example.org"))
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(pdf, txt)))
        assertEquals(listOf("FM.doAction('goCompose', {\"body\":\"See you\",\"subject\":\"Lunch\"," +
            "\"to\":\"a@example.org,b@example.org\",\"bodyIsHtml\":false,\"attachments\":[" +
            "{\"appFileId\":\"$pdf\",\"name\":\"notes.pdf\",\"type\":\"application/pdf\",\"size\":3000}," +
            "{\"appFileId\":\"$txt\",\"name\":\"list.txt\",\"type\":\"text/plain\",\"size\":4}]});"), composeRequests())
        // The attachments are kept for the page's uploads, and compose is awaited.
        assertEquals(setOf(pdf.toString(), txt.toString()), screen.viewModel.uploadedFiles.keys)
        assertEquals(ComposeState.WAITING, screen.viewModel.repository.state.value)

        deliver(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:c@example.org?subject=Hi")))
        // A mailto: link is passed on whole under "mailto" and is not split into fields; last() is
        // needed because the share's request is still first in the list.
        assertEquals("FM.doAction('goCompose', {\"mailto\":\"mailto:c@example.org?subject=Hi\"});", composeRequests().last())
    }

    @Test
    fun unreadableAndSurplusFilesAndNonMailtoLinks() {
        open()
        signIn()
        val files = (1..50).map { OtherAppFiles.put("f$it.txt", "x".toByteArray()) } + OtherAppFiles.put("denied.txt", ByteArray(1))
        // The 51 files are reversed, so denied.txt comes first, then f50 down to f1. The first 50
        // are denied.txt and f50 to f2; denied.txt is refused, which leaves 49, and f1 is the
        // surplus file.
        deliver(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.reversed())))
        // Here the request is not in scripts straight after deliver, so the test waits for it.
        waitFor { composeRequests().isNotEmpty() }
        // Only the first 50 are taken; the one refused by its app is left out with a toast.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_too_many_files_shared, 50)))
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_cant_access_shared_file)))
        val request = composeRequests().single()
        assertEquals(49, Regex("appFileId").findAll(request).count())
        assertFalse(request.contains("f1.txt\""))

        // A link that is not mailto:, with nothing shared, is refused and the screen closes.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")))
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_invalid_link)))
        assertTrue(screen.isFinishing)
    }
}
