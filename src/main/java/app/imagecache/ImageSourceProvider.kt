package app.imagecache

import android.content.Context
import app.attachments.SharedAttachment
import app.imagesource.ImageSourceContract
import kotlinx.coroutines.coroutineScope
import media.ImageSize

class ImageSourceProvider(context: Context) : ImageSourceContract {
    val context: Context

    init {
        // Keeps the application context, so an activity passed in is not retained.
        this.context = context.getApplicationContext()
    }

    /** Writes one resized copy of the image for each size; returns once all are written. */
    override suspend fun compress(request: SharedAttachment, sizes: List<ImageSize>) {
        coroutineScope { ImageVariantGenerator(this@ImageSourceProvider, request, sizes).generate(this) }
    }

    companion object {
        @JvmField
        val compressibleTypes: Set<String?> = setOf("image/jpeg", "image/jpg", "image/png")
    }
}
