/*
 * Maps a DownloadManager query cursor for one download to a result: progress while it runs, pauses
 * or waits, a readable failure reason, or the local file once it succeeded. Each cursor it
 * receives is registered with the observer and handed to it, so the observer queries again on
 * change and closes this cursor when the next one arrives.
 */
package app.network

import android.app.DownloadManager
import android.database.Cursor
import android.net.Uri

class DownloadCursorMapper(
    private val observer: DownloadObserver,
    private val repository: FileDownloader,
    private val downloadId: Long
) : (Cursor) -> DownloadResult {

    override fun invoke(cursor: Cursor): DownloadResult {
        cursor.registerContentObserver(observer)
        observer.swapCursor(cursor)

        // No row for this id is an error, not a result.
        if (!cursor.moveToFirst()) {
            throw IllegalArgumentException(
                "Couldn't get download information for id: $downloadId"
            )
        }

        val columnStatus = cursor.getColumnIndex("status")
        val status = cursor.getInt(columnStatus)

        return when (status) {
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED,
            DownloadManager.STATUS_PENDING -> {
                val columnSoFar = cursor.getColumnIndex("bytes_so_far")
                // Reads the count as a long, falling back to an int read if the cursor raises
                // ClassCastException.
                val bytesSoFar: Long = try {
                    cursor.getLong(columnSoFar)
                } catch (e: ClassCastException) {
                    cursor.getInt(columnSoFar).toLong()
                }

                val columnSize = cursor.getColumnIndex("total_size")
                val totalSize: Long = try {
                    cursor.getLong(columnSize)
                } catch (e: ClassCastException) {
                    cursor.getInt(columnSize).toLong()
                }

                var progress: Float = 0f
                // Percent done: 512 of 2048 bytes gives 25.0; a total of zero or less, as when the
                // size is not known yet, leaves 0.
                if (totalSize > 0) {
                    progress = bytesSoFar.toFloat() / totalSize * 100
                }

                DownloadProgress(progress)
            }
            DownloadManager.STATUS_FAILED -> {
                val columnReason = cursor.getColumnIndex("reason")
                val reason = cursor.getInt(columnReason)

                // Known error codes get a fixed text; any other reason value is reported as an
                // HTTP response, e.g. HTTP response: 404.
                val reasonString = when (reason) {
                    DownloadManager.ERROR_CANNOT_RESUME -> "Unable to resume download"
                    DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Unable to find storage device"
                    DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "File already exists"
                    DownloadManager.ERROR_FILE_ERROR -> "Unknown storage issue occurred"
                    DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP error"
                    DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Insufficient storage space"
                    DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Too many redirects"
                    DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Unknown HTTP code"
                    DownloadManager.ERROR_UNKNOWN -> "Unknown error"
                    else -> "HTTP response: $reason"
                }

                DownloadFailed(reasonString)
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                val columnUri = cursor.getColumnIndex("local_uri")
                val encodedFileUrl = cursor.getString(columnUri)
                // local_uri is URI-encoded, so escapes such as %20 become plain characters before
                // the location is kept.
                val decodedFileUrl = Uri.decode(encodedFileUrl)
                LocalFile(decodedFileUrl)
            }
            else -> {
                throw IllegalStateException("Unknown state: $status")
            }
        }
    }
}
