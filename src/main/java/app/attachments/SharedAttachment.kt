package app.attachments

import kotlinx.coroutines.Job
import media.ImageSize
import java.util.concurrent.ConcurrentHashMap

/**
 * A file shared into the app, with the resized copies made of it (one per [ImageSize]) and the
 * size chosen for sending.
 */
class SharedAttachment(val file: FileInfo) {
    val original: FileInfo get() = file
    val source: FileInfo get() = file

    var quality: ImageSize = ImageSize.ORIGINAL
    val tasks: MutableMap<ImageSize, Job> = ConcurrentHashMap()
    private val variants: MutableMap<ImageSize, FileInfo> = ConcurrentHashMap()

    fun save(size: ImageSize, info: FileInfo) {
        variants[size] = info
    }

    /** The copy made for [size], or the shared file when there is none (ORIGINAL, or too large). */
    fun forQuality(size: ImageSize): FileInfo = variants[size] ?: file

    /** The copy for the chosen size, or [fallback] when there is none. */
    fun describe(fallback: FileInfo): FileInfo = variants[quality] ?: fallback
}
