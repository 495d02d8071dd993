/*
 * Compresses one decoded bitmap into a JPEG file in the app cache, choosing quality from the
 * requested size. The file is named from the attachment's file name and the size. If the
 * compressed file is smaller than the attachment's maxSize, it is recorded on the attachment
 * through store.save, with a FileProvider content URI. FileNotFoundException is swallowed; any
 * other exception is logged.
 */
package app.imagecache

import android.graphics.Bitmap
import androidx.core.content.FileProvider
import app.attachments.FileInfo
import app.attachments.SharedAttachment
import app.network.AppLogger
import app.network.LogLevel
import app.settings.NameFallback
import com.syredor.app.R
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import media.ImageSize
import util.Extensions

class CacheJpegWriter(
    private val store: SharedAttachment,

    private val source: ImageSourceProvider,

    private val size: ImageSize,

    private val bitmap: Bitmap
) {
    suspend fun write(scope: CoroutineScope) {
        val context = source.context
        val savedItem = store.file
        val baseName = savedItem.name
        val suffix = size.name + ".jpeg"
        // Replaces everything after the last dot, so "photo.png" becomes "photo." plus size.name
        // plus ".jpeg". Names without a dot take the NameFallback value instead; that value is
        // computed on every call, because .value is read at once.
        val savedName = baseName.replaceAfterLast(".", suffix, lazy(NameFallback(1, baseName, suffix)).value)
        val cacheDir = File(context.cacheDir, "imageTarget/")
        // Creates the cache folder if needed; without it, opening the stream fails and the empty
        // catch below drops the variant silently.
        cacheDir.mkdirs()
        val savedFile = File(cacheDir, savedName)
        try {
            // The false flag truncates any earlier file of the same name, so a repeat run for a
            // size overwrites it.
            FileOutputStream(savedFile, false).use { fileOutStream ->
                val quality = when (size) {
                    ImageSize.SMALL -> CompressQuality.SMALL
                    ImageSize.MEDIUM -> CompressQuality.MEDIUM
                    ImageSize.LARGE -> CompressQuality.LARGE
                    ImageSize.ORIGINAL -> CompressQuality.ORIGINAL
                }
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality.quality, fileOutStream)) {
                    // Files at or above the limit stay in the cache folder but are never saved on
                    // the attachment.
                    if (savedFile.length() < savedItem.maxSize()) {
                        val savedUri = FileProvider.getUriForFile(
                            context,
                            context.getString(R.string.file_provider_authority),
                            (savedFile)
                        ).toString()
                        val length = (savedFile.length())
                        val savedResult = FileInfo(savedName, savedUri, "image/jpeg", length)
                        store.save(size, savedResult)
                    }
                } else AppLogger.e(
                    LogLevel.ERROR,
                    Extensions.logTag(scope),
                    (Throwable("Failed to compress file \"${savedFile.absoluteFile}\" for unknown reasons"))
                )
            }
        } catch (e: FileNotFoundException) {
            // the cache file could not be created; nothing is cached
        } catch (exc: Exception) {
            // Logged under a tag derived from the caller's scope.
            AppLogger.e(LogLevel.ERROR, Extensions.logTag(scope), exc)
        }
    }
}
