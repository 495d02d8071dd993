/*
 * Opens FolderNotificationsActivity for user u1000 and works through its view model. Stored
 * choices are read from a file in filesDir by jmapRepository.folderNotificationPreferences, merged
 * with the server's mailboxes by FolderPreferencesCombiner, indented by setupIndents and pushed
 * into folderNotificationDataSubject. The RecyclerView shows one CheckBox row per folder, and
 * clicking a row saves the selection for that user. Other tests check the toast for a user who is
 * not signed in, and how setupIndents treats loops and missing parents.
 */
package com.syredor.app.ui.settings

import android.content.Intent
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.syredor.app.R
import com.syredor.app.data.domain.FolderPreference
import com.syredor.app.data.domain.FolderPreferenceContainer
import com.syredor.app.ui.settings.notifications.foldernotifications.FolderNotificationsActivity
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.MailBoxData
import com.syredor.jmap.models.email.MailBoxRole
import com.syredor.jmap.models.email.MailboxId
import combine.FolderPreferencesCombiner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The per-folder notification settings of one user (FolderNotificationsActivity, EXTRA_USER_ID).
 */
@RunWith(RobolectricTestRunner::class)
class FolderNotificationsTest {
    /**
     * Its raw value names both the stored file and the intent's EXTRA_USER_ID.
     */
    private val user = UserId("u1000")
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The file suffix must match the user's raw value, or the stored choices are not found.
     */
    private val stored get() = File(app.filesDir, "folder_notification_preferences_u1000")

    /**
     * The intent names the activity by class name and carries only the raw user id; the idle lets
     * the screen's posted load run.
     */
    private fun open() = Robolectric.buildActivity(
        FolderNotificationsActivity::class.java,
        Intent().setClassName(app, FolderNotificationsActivity::class.java.name).putExtra("EXTRA_USER_ID", user.rawValue),
    ).setup().get().also { ShadowLooper.idleMainLooper() }

    /**
     * Only the mailbox with id inbox gets the INBOX role; a given parent string is wrapped as a
     * MailboxId.
     */
    private fun mailbox(id: String, name: String, parent: String? = null) =
        MailBoxData(MailboxId(id), if (id == "inbox") MailBoxRole.INBOX else null, name, parent?.let(::MailboxId))

    @Test
    fun aChoiceMadeOnTheTreeIsKeptForTheUser() {
        // Written before the screen opens, so the load finds work already selected.
        stored.writeText("""{"folderPreferences":[{"id":"work","title":"Work","isSelected":true}]}""")
        val screen = open()
        val viewModel = screen.getViewModel()
        // The load's result, as onResume combines the server's folders with the stored choices.
        val loaded = viewModel.jmapRepository.folderNotificationPreferences(user).blockingGet()
        // The list keeps the given order (Inbox, Work, then Projects under Work), which the row
        // checks below rely on.
        val folders = FolderPreferencesCombiner(viewModel).apply(
            listOf(mailbox("inbox", "Inbox"), mailbox("work", "Work"), mailbox("projects", "Projects", parent = "work")),
            loaded,
        )
        // Pushes the indented list straight into the subject the RecyclerView follows.
        viewModel.folderNotificationDataSubject.onNext(viewModel.setupIndents(folders))
        val list = screen.findViewById<RecyclerView>(R.id.recycler_folder_notifications)
        // Without a measure and layout the RecyclerView creates no child views and childCount
        // stays 0; 1000 by 2000 leaves room for all three rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)

        val rows = (0 until list.childCount).map { list.getChildAt(it) as CheckBox }
        assertEquals(listOf("Inbox", "Work", "Projects"), rows.map { it.text.toString() })
        // Only Work was stored as selected; Inbox and Projects have no stored choice, so they come
        // out unchecked.
        assertEquals(listOf(false, true, false), rows.map { it.isChecked })
        // Projects, a child of Work, sits one indent deeper, so its start padding is larger.
        assertTrue(rows[2].paddingStart > rows[1].paddingStart)

        rows[0].performClick()
        val saved = viewModel.jmapRepository.folderNotificationPreferences(user).blockingGet().folderPreferences
        // Clicking Inbox saves at once; reading back gives inbox and work selected, in list order.
        assertEquals(listOf("inbox", "work"), saved.filter { it.isSelected }.map { it.id })
    }

    @Test
    fun aUserWhoIsNotSignedInIsToldTheFoldersCouldNotLoad() {
        open()
        ShadowLooper.idleMainLooper()
        // Nothing signed this user in, so the load fails and the toast shows "Not signed in: "
        // followed by the UserId's string form.
        assertEquals("Not signed in: ${user}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun indentsFollowTheParentsAndStopAtALoop() {
        val viewModel = open().getViewModel()
        val indents = viewModel.setupIndents(listOf(
            FolderPreference("a", "A"), FolderPreference("b", "B", parentId = "a"), FolderPreference("c", "C", parentId = "b"),
            FolderPreference("x", "X", parentId = "y"), FolderPreference("y", "Y", parentId = "x"),
            FolderPreference("z", "Z", parentId = "gone"),
        )).map { it.indents }
        // a, b, c nest at 0, 1, 2; z's parent "gone" is not in the list, so z gets 0; the x and y
        // loop only has to end, and its indents are not asserted.
        assertEquals(0, indents[0]); assertEquals(1, indents[1]); assertEquals(2, indents[2]); assertEquals(0, indents[5])
        // A user with no stored file gets an empty container rather than an error.
        assertEquals(FolderPreferenceContainer(emptyList()), viewModel.jmapRepository.folderNotificationPreferences(UserId("nobody")).blockingGet())
    }
}
