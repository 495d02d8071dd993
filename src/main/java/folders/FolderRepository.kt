/*
 * Reads mailboxes through the JMAP service with the user's stored credentials and keeps folder
 * preferences as JSON through Moshi. The reads are deferred Singles that run on the subscribing
 * scheduler; the save writes at once on the calling thread and replaces the whole file.
 */
package folders

import app.di.AppComponent
import app.settings.AppSettings
import com.syredor.app.data.domain.FolderPreferenceContainer
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.MailBoxData
import io.reactivex.rxjava3.core.Single
import java.io.File

/**
 * The folder screen's data: the user's mailboxes from the server, in the server's sort order, and
 * the folder preferences kept in filesDir/folder_notification_preferences_<user id>.
 */
class FolderRepository(private val graph: AppComponent, private val filesDir: File) {
    /**
     * A getter, so the adapter is taken from the graph's Moshi on every use instead of being kept
     * in a field.
     */
    private val adapter get() = graph.moshiProvider().get().adapter(FolderPreferenceContainer::class.java)

    private fun file(userId: UserId) = File(filesDir, "folder_notification_preferences_${userId.rawValue}")

    fun folderList(userId: UserId): Single<List<MailBoxData>> = Single.fromCallable {
        val credentials = (graph.preferenceProvider.get() as AppSettings).getSession(userId).accountSession.credentials
            // A session that is not Authenticated fails the Single with IllegalStateException.
            as? Credentials.Authenticated ?: throw IllegalStateException("Not signed in: $userId")
        val (mailboxes, sortedIds) = (graph.dependentService1.get() as JmapApiService).getSortedMailboxes(credentials)
        val byId = mailboxes.associateBy { it.id }
        // Keeps the server's id order and drops ids that have no matching mailbox.
        sortedIds.mapNotNull { byId[it] }
    }

    fun folderNotificationPreferences(userId: UserId): Single<FolderPreferenceContainer> = Single.fromCallable {
        // A missing file, or JSON that parses to null, gives an empty container.
        val file = file(userId)
        (if (file.exists()) adapter.fromJson(file.readText()) else null) ?: FolderPreferenceContainer(emptyList())
    }

    fun saveFolderNotificationPreferences(userId: UserId, container: FolderPreferenceContainer) {
        file(userId).writeText(adapter.toJson(container))
    }
}
