package app.attachments

import android.net.Uri
import java.io.File
import com.syredor.app.R
import locator.ServiceLocator

/** A file's name, location (a content URI, or the page's file id), MIME type and size in bytes. */
data class FileInfo(val name: String, val url: String, val type: String, val size: Long) {
    val fileName: String get() = name
    val mimeType: String get() = type
    val uri: String get() = url

    fun size(): Long = size

    fun sizeInBytes(): Long = size

    /** A resized copy is kept only when it is smaller than this file. */
    fun maxSize(): Long = size

    /**
     * Deletes the app's own copy of this file (a file: URL, or a resized image the app's
     * FileProvider shares); another app's content URI is left alone.
     */
    fun cleanUp() {
        if (url.startsWith("file:")) Uri.parse(url).path?.let { File(it).delete() }
        val context = ServiceLocator.context()
        if (Uri.parse(url).authority == context.getString(R.string.file_provider_authority)) {
            context.contentResolver.delete(Uri.parse(url), null, null)
        }
    }

    /** Once the page has the file, the app's copy of it is no longer needed. */
    fun cancel() = cleanUp()
}
