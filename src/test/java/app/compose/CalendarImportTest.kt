package app.compose

import android.content.Intent
import android.net.Uri
import com.syredor.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J27: an .ics file opened with the running app goes to the web calendar (importCalendarFiles). */
@RunWith(RobolectricTestRunner::class)
class CalendarImportTest {
    private val screen = MainScreen()

    @Before
    fun otherApp() {
        OtherAppFiles.install()
    }

    @After
    fun close() = screen.close()

    @Test
    fun openedCalendarFileIsImportedByThePage() {
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nSUMMARY:Lunch\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n".toByteArray()
        val uri = OtherAppFiles.put("meeting.ics", ics)
        screen.start().signIn()
        screen.deliver(Intent(Intent.ACTION_VIEW, uri))
        screen.await { screen.scripts.last().startsWith("FM.doAction('importCalendarFiles'") }
        assertEquals("FM.doAction('importCalendarFiles', [{\"appFileId\":\"$uri\",\"name\":\"meeting.ics\"," +
            "\"type\":\"text/calendar\",\"size\":${ics.size}}]);", screen.scripts.last())
        // The page uploads it next (J24), so the file is kept under its id.
        assertEquals(setOf(uri.toString()), screen.activity.viewModel.uploadedFiles.keys)
    }

    @Test
    fun unreadableCalendarFileClosesTheScreen() {
        screen.start().signIn()
        screen.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("content://${OtherAppFiles.AUTHORITY}/gone.ics")))
        screen.await { screen.activity.isFinishing }
        assertTrue(ShadowToast.showedToast(screen.app.getString(R.string.toast_invalid_calendar_file)))
        screen.deliver(Intent(Intent.ACTION_VIEW, Uri.parse("content://${OtherAppFiles.AUTHORITY}/denied.ics")))
        screen.await { ShadowToast.shownToastCount() == 2 }
        assertTrue(ShadowToast.showedToast(screen.app.getString(R.string.toast_cant_access_shared_file)))
        assertTrue(screen.scripts.none { it.startsWith("FM.doAction('importCalendarFiles'") })
    }
}
