/*
 * Used as an RxJava BiFunction that pairs the server's mailbox list with the stored folder
 * choices.
 */
package combine

import com.syredor.app.data.domain.FolderPreference
import com.syredor.app.data.domain.FolderPreferenceContainer
import com.syredor.jmap.models.email.MailBoxData
import folders.FolderNotificationsViewModel
import io.reactivex.rxjava3.functions.BiFunction

/**
 * One folder preference per mailbox, in the server's order: a stored choice is kept, a new folder
 * starts unselected.
 */
class FolderPreferencesCombiner(private val viewModel: FolderNotificationsViewModel) :
    BiFunction<List<MailBoxData>, FolderPreferenceContainer, List<FolderPreference>> {
    override fun apply(mailboxes: List<MailBoxData>, stored: FolderPreferenceContainer): List<FolderPreference> {
        // With duplicate stored ids, associateBy keeps the last entry.
        val chosen = stored.folderPreferences.associateBy { it.id }
        // Stored entries whose id matches no mailbox are dropped; for example, a selected folder
        // deleted on the server disappears from the result.
        return mailboxes.map { mailbox ->
            FolderPreference(
                id = mailbox.id.rawValue,
                title = mailbox.name,
                isSelected = chosen[mailbox.id.rawValue]?.isSelected ?: false,
                parentId = mailbox.parentId?.rawValue,
            )
        }
    }
}
