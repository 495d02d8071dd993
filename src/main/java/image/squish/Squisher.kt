/*
 * Chooses a compression source for the attachment's MIME type, runs its compress on the IO
 * dispatcher, then returns the given attachment.
 */
package image.squish

import app.imagesource.ImageSourceContract
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.network.AppLogger
import app.imagecache.ImageSourceProvider
import app.attachments.SharedAttachment
import media.ImageSize
import util.Extensions

class Squisher(
    val squishers: List<ImageSourceContract>
) {
    suspend fun squishFile(attachment: SharedAttachment, qualityLevels: List<ImageSize>): SharedAttachment {
        // The predicate ignores the element, so this yields the first source when the type is
        // compressible, and null otherwise or for an empty list.
        val squisher = squishers.firstOrNull {
            ImageSourceProvider.compressibleTypes.contains(attachment.file.mimeType)
        }

        if (squisher != null) {
            if (!ImageSourceProvider.compressibleTypes.contains(attachment.file.mimeType)) {
                AppLogger.logInfo(
                    Extensions.logTag(squisher),
                    "Uncompressible file type: ${attachment.file.mimeType}",
                )
            } else {
                // Switching to Dispatchers.IO keeps compression off the caller's thread, and
                // withContext suspends until it finishes.
                withContext(Dispatchers.IO) {
                    squisher.compress(attachment, qualityLevels)
                }
            }
        }

        return attachment
    }
}
