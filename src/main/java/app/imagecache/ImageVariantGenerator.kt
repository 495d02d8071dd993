/*
 * Decodes the attachment's image once from its URI and shares that bitmap with one CacheJpegWriter
 * per requested size. Each writer runs in its own async task on the caller's scope. Each task is
 * stored in request.tasks under its size, then all tasks are awaited in list order. On success the
 * result is a list with one Unit per size; on any exception it is logged and Unit is returned.
 */
package app.imagecache

import android.content.ContentResolver
import android.graphics.BitmapFactory
import android.net.Uri
import app.attachments.SharedAttachment
import app.network.AppLogger
import app.network.LogLevel
import app.locator.ServiceLocator
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield
import media.ImageSize
import util.Extensions

class ImageVariantGenerator(
    private val source: ImageSourceProvider,

    private val request: SharedAttachment,

    private val sizes: List<ImageSize>
) {
    suspend fun generate(scope: CoroutineScope): Any? {
        try {
            val uri: String = request.file.uri
            val contentResolver: ContentResolver? = ServiceLocator.appContext().getContentResolver()
            val inputStream: InputStream? = if (contentResolver != null) contentResolver.openInputStream(Uri.parse(uri)) else null
            // The stream is closed once decoding ends, before any task starts.
            val savedBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            val arrayList = ArrayList<Deferred<Unit>>(sizes.size)
            val iterator = sizes.iterator()
            while (iterator.hasNext()) {
                val size = iterator.next()
                // The body of NotificationJob(kind 2), which stays out of the build with the lock and
                // push jobs it also holds: a cancelled caller writes nothing.
                val task = scope.async {
                    // Lets the task see a cancellation before any file is written.
                    yield()
                    coroutineScope { CacheJpegWriter(request, source, size, savedBitmap).write(this) }
                }
                // Kept on the request, so that choosing a size cancels the tasks of the others.
                request.tasks[size] = task
                arrayList.add(task)
            }
            val arrayList2 = ArrayList<Unit>(arrayList.size)
            val taskIterator = arrayList.iterator()
            while (taskIterator.hasNext()) {
                // A failing task rethrows here, which skips the remaining awaits and lands in the
                // catch below.
                taskIterator.next().await()
                arrayList2.add(Unit)
            }
            // An empty sizes list yields an empty list.
            return arrayList2
        } catch (exc: Exception) {
            AppLogger.e(LogLevel.ERROR, Extensions.logTag(scope), exc)
            return Unit
        }
    }
}
