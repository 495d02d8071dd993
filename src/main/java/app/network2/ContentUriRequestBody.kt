/*
 * Streams a content URI as an OkHttp request body. The caller supplies the length and media type,
 * and the data is read through the sizer's ContentResolver.
 */
package app.network2

import android.net.Uri
import app.network.AppLogger
import java.io.FileNotFoundException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import util.Extensions

class ContentUriRequestBody(
    private val mediaType: MediaType,
    private val length: Long,
    private val sizer: ContentUriSizer,
    private val uri: Uri,
) : RequestBody() {

    override fun contentLength(): Long = length

    override fun contentType(): MediaType = mediaType

    override fun writeTo(sink: BufferedSink) {
        // The stream is reopened on every writeTo call, so the body can be written more than once;
        // an open that fails or returns null ends in FileNotFoundException.
        val fileInputStream: InputStream? = try {
            sizer.resolver.openInputStream(uri)
        } catch (e: Exception) {
            AppLogger.logError(Extensions.logTag(sizer), "Error opening input stream from content URI: $uri", e)
            null
        }

        (fileInputStream ?: throw FileNotFoundException("Cannot open $uri")).source().use {
            sink.writeAll(it)
        }
    }
}
