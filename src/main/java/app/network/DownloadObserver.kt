/*
 * Watches one DownloadManager download: on each change it queries that download again by id and
 * emits the new cursor on the subject. swapCursor lets the owner replace the cursor it holds, so
 * the old one is unregistered and closed.
 */
package app.network

import android.app.DownloadManager
import android.database.ContentObserver
import android.database.Cursor
import android.database.StaleDataException
import android.net.Uri
import android.os.Handler
import io.reactivex.rxjava3.subjects.PublishSubject

class DownloadObserver(
    private val manager: DownloadManager,
    private val downloadId: Long,
    private val subject: PublishSubject<Cursor>,
    handler: Handler
) : ContentObserver(handler) {

    private var cursor: Cursor? = null

    fun swapCursor(newCursor: Cursor?) {
        try {
            // Errors from an old cursor that is already unregistered or stale are ignored so the
            // swap still completes.
            cursor?.unregisterContentObserver(this)
        } catch (exception: IllegalStateException) {
        } catch (ignored: StaleDataException) {
        }

        try {
            cursor?.close()
        } catch (ignored: StaleDataException) {
        }

        cursor = newCursor
    }

    override fun onChange(selfChange: Boolean) {
        onChange(selfChange, null)
    }

    override fun onChange(selfChange: Boolean, uri: Uri?) {
        val query = DownloadManager.Query()
        query.setFilterById(downloadId)

        val cursor = manager.query(query)
        subject.onNext(cursor)
    }
}
