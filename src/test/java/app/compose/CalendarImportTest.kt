/*
 * Checks that an .ics file delivered to the signed-in screen as a VIEW intent is announced to the
 * page through FM.doAction('importCalendarFiles') and kept in the view model's uploaded files. It
 * also checks that a calendar file that cannot be read shows a toast and closes the screen. Each
 * test installs the OtherAppFiles provider first, then calls open, signIn and deliver, in that
 * order.
 */
package app.compose

import app.bridge.MainScreen
import android.content.Intent
import android.net.Uri
import com.syredor.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** An .ics file opened with the running app goes to the web calendar (importCalendarFiles). */
@RunWith(RobolectricTestRunner::class)
class CalendarImportTest : MainScreen() {

    @Before
    fun otherApp() {
        OtherAppFiles.install()
    }


    @Test
    fun openedCalendarFileIsImportedByThePage() {
        // The expected JSON's size field is this byte array's length, including every CRLF.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lunch\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n".toByteArray()
        val uri = OtherAppFiles.put("meeting.ics", ics)
        open()
        signIn()
        deliver(Intent(Intent.ACTION_VIEW, uri))
        // This waits only for the script prefix, so the exact comparison below reports a readable
        // mismatch instead of a timeout.
        waitFor { scripts.lastOrNull()?.startsWith("FM.doAction('importCalendarFiles'") == true }
        assertEquals("FM.doAction('importCalendarFiles', [{\"appFileId\":\"$uri\",\"name\":\"meeting.ics\"," +
            "\"type\":\"text/calendar\",\"size\":${ics.size}}]);", scripts.last())
        // The page uploads it next, so the file is kept under its id.
        assertEquals(setOf(uri.toString()), screen.viewModel.uploadedFiles.keys)
    }

    @Test
    fun unreadableCalendarFileClosesTheScreen() {
        open()
        signIn()
        // gone.ics was never put, so opening it fails as a missing file. The provider throws
        // SecurityException only for names starting with "denied", and each case has its own
        // toast.
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("content://${OtherAppFiles.AUTHORITY}/gone.ics")))
        waitFor { screen.isFinishing }
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_invalid_calendar_file)))
        deliver(Intent(Intent.ACTION_VIEW, Uri.parse("content://${OtherAppFiles.AUTHORITY}/denied.ics")))
        // The second toast comes from the later denied.ics delivery, so waiting for a count of two
        // ties the check to it.
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.showedToast(context.getString(R.string.toast_cant_access_shared_file)))
        assertTrue(scripts.none { it.startsWith("FM.doAction('importCalendarFiles'") })
    }
}
