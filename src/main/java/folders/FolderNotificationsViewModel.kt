/*
 * Holds the folder notification screen's state as subjects the view observes: the folder list, a
 * progress flag starting at false, and one-off notices. The loading callbacks switch progress; an
 * error is logged and becomes a notice, or its toString when it has no message.
 * updateFolderPreferences writes to the repository before publishing, so a failed write throws and
 * nothing is shown.
 */
package folders

import androidx.lifecycle.ViewModel
import app.di.AppComponent
import app.network.AppLogger
import com.syredor.app.data.domain.FolderPreference
import com.syredor.app.data.domain.FolderPreferenceContainer
import com.syredor.jmap.models.core.UserId
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The per-folder notification choices of one user, shown as an indented folder tree.
 */
class FolderNotificationsViewModel(val userId: UserId, graph: AppComponent) : ViewModel() {
    val jmapRepository = FolderRepository(graph, app.application.AppContext.get().filesDir)

    val disposables = CompositeDisposable()

    val folderNotificationDataSubject: BehaviorSubject<List<FolderPreference>> = BehaviorSubject.create()

    val folderNotificationDataList: Observable<List<FolderPreference>> = folderNotificationDataSubject.hide()

    private val progressSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    val progressVisible: Observable<Boolean> = progressSubject.hide()

    private val noticeSubject: PublishSubject<String> = PublishSubject.create()

    val noticeMessage: Observable<String> = noticeSubject.hide()

    fun onLoadingStarted() = progressSubject.onNext(true)

    fun onLoadingFinished() = progressSubject.onNext(false)

    fun onError(error: Throwable) {
        AppLogger.logError(AppLogger.javaClass.simpleName, "Loading folders failed", error)
        noticeSubject.onNext(error.message ?: error.toString())
    }

    /**
     * Each folder's indent is its depth below the top: a folder whose parent is listed sits one
     * step deeper than that parent.
     */
    fun setupIndents(folders: List<FolderPreference>): List<FolderPreference> {
        val byId = folders.associateBy { it.id }
        // Walks up the parent chain: A at the top, B under A and C under B give indents 0, 1 and
        // 2.
        fun depth(folder: FolderPreference, seen: Set<String>): Int {
            // A null parentId, or a parent that is not in the list, counts as top level.
            val parent = folder.parentId?.let(byId::get) ?: return 0
            // A parent already on the path stops the walk, so a cycle ends: X and Y as each
            // other's parents give X depth 1.
            if (parent.id in seen) return 0
            return depth(parent, seen + folder.id) + 1
        }
        return folders.map { it.copy(indents = depth(it, emptySet())) }
    }

    /** Keeps the user's choices, and shows them. */
    fun updateFolderPreferences(folders: List<FolderPreference>) {
        jmapRepository.saveFolderNotificationPreferences(userId, FolderPreferenceContainer(folders))
        folderNotificationDataSubject.onNext(folders)
    }

    override fun onCleared() {
        disposables.dispose()
    }
}
