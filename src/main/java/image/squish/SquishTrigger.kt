package image.squish

import app.imagesource.ImageSourceContract
import domain.Predicate
import app.imagecache.ImageSourceProvider
import app.attachments.SharedAttachment

class SquishTrigger(
    val squishers: List<ImageSourceContract>
) : Predicate<List<SharedAttachment>> {
    /**
     * True as soon as one request qualifies; with no squishers this is always false.
     */
    override fun test(params: List<SharedAttachment>): Boolean {
        // An empty list never needs squishing.
        if (params.isEmpty()) return false

        // Squishing is needed for a file of at least 1,000,000 bytes whose type can be compressed.
        return params.any { attachment ->
            attachment.file.sizeInBytes() >= 1_000_000 &&
                squishers.any { ImageSourceProvider.compressibleTypes.contains(attachment.file.mimeType) }
        }
    }
}
