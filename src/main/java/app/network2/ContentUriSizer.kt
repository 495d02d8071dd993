/*
 * Reports a content URI's byte length by opening an asset file descriptor through the given
 * activity's ContentResolver.
 */
package app.network2

import android.content.ContentResolver
import android.net.Uri
import app.network.AppLogger
import com.syredor.app.ui.webview.WebViewActivity
import java.io.IOException
import util.Extensions

class ContentUriSizer(context: WebViewActivity) {
    val resolver: ContentResolver = context.contentResolver

    /**
     * Returns -1 when no descriptor is available or an IOException occurs; use closes the
     * descriptor after its length is read.
     */
    fun getSize(uri: Uri): Long {
        return try {
            val fd = resolver.openAssetFileDescriptor(uri, "r") ?: return -1L
            fd.use {
                it.length
            }
        } catch (e: IOException) {
            AppLogger.logError(Extensions.logTag(this), "Error retrieving file size from content URI: $uri", e)
            -1L
        }
    }
}
