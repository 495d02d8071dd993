/*
 * Puts files into the public Downloads folder in two ways. enqueueDownload hands a URL to the
 * system DownloadManager and returns a stream of cursors for its progress. saveResponseBody copies
 * an OkHttp body to disk itself. Both sanitize names; the direct path also uses
 * resolveDownloadFile, which nests the file in a folder named from the URL and rejects paths
 * outside Downloads, and downloadToPathOrNull reuses it to find an earlier save.
 */
package app.network

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.storage.StorageManager
import androidx.core.content.getSystemService
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import okhttp3.ResponseBody
import app.network2.CacheCleaner
import android.database.Cursor
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

class FileDownloader(context: Context) {

    companion object {
        /**
         * Only the text after the last separator is kept, and '..' is replaced before single
         * characters, so "a/b:c" becomes "b_c" and "..|x" becomes "__x"; the empty check runs
         * before control characters are stripped, so a name made only of them comes back empty.
         */
        fun sanitizeFileName(fileName: String): String {
            var name = fileName.split(File.separator).last()
    if (name.isEmpty()) return "_"

            arrayOf("..", File.separator, "\"", "*", ":", "<", ">", "?", "\\", "|")
                .forEach { name = name.replace(it, "_") }

            name = name.filterNot { Character.isISOControl(it) }

            return name
        }

    }

    /**
     * The !! throws on first access if the system provides no DownloadManager.
     */
    val downloadManager by lazy { context.getSystemService<DownloadManager>()!! }

    val cacheDirectory by lazy { context.cacheDir.canonicalPath }

    val storageManager: StorageManager? = context.getSystemService<StorageManager>()

    /** Trims the app's cache to the quota the system gives it (CacheCleaner.trimCache). */
    suspend fun trimCache(storageManager: StorageManager) = CacheCleaner.instance.trimCache(storageManager, File(cacheDirectory))

    /**
     * Canonical, so it compares directly with the canonical paths checked in resolveDownloadFile.
     */
    val downloadDirectory by lazy {
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalPath
    }

    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun enqueueDownload(url: String, fileName: String):
            Triple<Observable<Cursor>, DownloadObserver, Long> {
        val uri = Uri.parse(url)
        val safeName = sanitizeFileName(fileName)
        val request = DownloadManager.Request(uri)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, safeName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

        // Below Android Q the file is flagged for media scanning explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            @Suppress("DEPRECATION")
            request.allowScanningByMediaScanner()
        }

        val downloadId = downloadManager.enqueue(request)
        // The DownloadObserver pushes later cursors here; a PublishSubject replays nothing, which
        // is why the initial cursor is prepended.
        val subject = PublishSubject.create<Cursor>()
        val query = DownloadManager.Query().setFilterById(downloadId)
        // The first cursor is queried right after enqueue and delivered to subscribers first.
        val initialCursor = downloadManager.query(query)

        val downloadObserver = DownloadObserver(downloadManager, downloadId, subject, mainHandler)
        // hide() keeps callers from casting the stream back to a subject; the id identifies the
        // download in DownloadManager.
        return Triple(subject.hide().startWithItem(initialCursor), downloadObserver, downloadId)
    }

    /**
     * Resolves [fileName] (with sensitive pieces sanitized) to a [File] under the download
     * directory, inside a folder named after the last segment of [requestUrl]'s path, and
     * verifies that the resulting path has not escaped the download directory.
     */
    fun resolveDownloadFile(fileName: String, requestUrl: String): File {
        val baseDirFile = File(downloadDirectory)
        val defaultFileName = runCatching {
            val path = URL(requestUrl).path
            path.split("/").last()
        }.getOrNull()
        val resolvedBaseFile = defaultFileName?.let { baseDirFile.resolve(sanitizeFileName(it)) } ?: baseDirFile
        val targetFile = resolvedBaseFile.resolve(sanitizeFileName(fileName))

        // check target path is under the intended directory - don't allow weird symlinks etc
        val realTarget = targetFile.canonicalPath
        val realBase = baseDirFile.canonicalPath
        // Throws IllegalArgumentException when the canonical target is not under Downloads, and
        // saveResponseBody passes that exception on.
        require(realTarget.startsWith(realBase))
        return targetFile
    }

    fun saveResponseBody(responseBody: ResponseBody, fileName: String, requestUrl: String): String {
        val file = resolveDownloadFile(fileName, requestUrl)
        val parentDir = file.parentFile!!

        if (!parentDir.exists()) {
            parentDir.mkdirs()
        }
        // An existing file is left in place here, but the FileOutputStream below truncates it, so
        // an earlier save at the same path is overwritten.
        file.createNewFile()

        val buffer = ByteArray(4096)
        // Copies in 4 KB chunks until read returns -1; the nested use blocks close the output,
        // input and body even when a read or write throws.
        responseBody.use {
            val inputStream = responseBody.byteStream()
            inputStream.use {
                val outputStream = FileOutputStream(file)
                outputStream.use {
                    while (true) {
                        val bytes = inputStream.read(buffer)
                        if (bytes == -1) break
                        outputStream.write(buffer, 0, bytes)
                    }
                    outputStream.flush()
                }
            }
        }
        return file.absolutePath
    }

    /**
     * Only looks up a path and downloads nothing; any resolution failure, including the
     * containment check, or a missing file yields null.
     */
    fun downloadToPathOrNull(fileName: String, requestUrl: String): String? {
        return runCatching {
            resolveDownloadFile(fileName, requestUrl)
        }.getOrNull()?.takeIf(File::exists)?.absolutePath
    }
}
