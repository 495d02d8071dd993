package app.imagesource

import app.attachments.SharedAttachment
import media.ImageSize

/** Makes the resized copies of an image, one for each size asked for. */
interface ImageSourceContract {
    suspend fun compress(request: SharedAttachment, sizes: List<ImageSize>)
}
