package app.imagecache

import android.content.Context
import app.imagesource.ImageSourceContract

class ImageSourceProvider(context: Context) : ImageSourceContract {
    val context: Context

    init {
        // Keeps the application context, so an activity passed in is not retained.
        this.context = context.getApplicationContext()
    }

    companion object {
        @JvmField
        val supportedMimeTypes: Set<String?> = setOf("image/jpeg", "image/jpg", "image/png")
    }
}
