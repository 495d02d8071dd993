package app.compose

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Another app's content provider, as a share hands its files over: content://other.app.files/<name>,
 * with its display name, type and bytes. A file whose name starts with "denied" refuses access.
 */
class OtherAppFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "other.app.files"
        val dir: File get() = File(RuntimeEnvironment.getApplication().filesDir, "other-app").apply { mkdirs() }

        fun install() = Robolectric.setupContentProvider(OtherAppFiles::class.java, AUTHORITY)

        /** A file of the other app, and the URI it shares it under. */
        fun put(name: String, bytes: ByteArray): Uri {
            File(dir, name).writeBytes(bytes)
            return Uri.parse("content://$AUTHORITY/$name")
        }
    }

    private fun file(uri: Uri): File {
        if (uri.lastPathSegment!!.startsWith("denied")) throw SecurityException("Permission Denial: $uri")
        return File(dir, uri.lastPathSegment!!)
    }

    override fun onCreate() = true

    override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
        "png" -> "image/png"
        "jpg" -> "image/jpeg"
        "pdf" -> "application/pdf"
        "ics" -> "text/calendar"
        else -> "text/plain"
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("_display_name")).apply { addRow(arrayOf(file(uri).name)) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
