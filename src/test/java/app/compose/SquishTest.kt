package app.compose

import android.graphics.Bitmap
import android.net.Uri
import app.attachments.FileInfo
import app.attachments.SharedAttachment
import app.imagecache.ImageSourceProvider
import image.squish.SquishTrigger
import image.squish.Squisher
import kotlinx.coroutines.runBlocking
import media.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.core.content.FileProvider
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SquishTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Each test has its own cache folder; FileProvider keeps the first one's roots, so they are dropped. */
    @Before
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun shared(size: Long, type: String) = SharedAttachment(FileInfo("photo.png", "content://x/1", type, size))

    /** Rule: the resize sheet is offered for a jpeg/jpg/png of at least 1,000,000 bytes. */
    @Test
    fun resizeIsOfferedFromOneMillionBytesOfCompressibleImage() {
        val trigger = SquishTrigger(listOf(ImageSourceProvider(app)))
        assertFalse(trigger.test(emptyList()))
        assertFalse(trigger.test(listOf(shared(999_999, "image/jpeg"))))
        assertTrue(trigger.test(listOf(shared(999_999, "image/png"), shared(1_000_000, "image/jpg"))))
        assertFalse(trigger.test(listOf(shared(5_000_000, "application/pdf"), shared(5_000_000, "image/gif"))))
        assertFalse(SquishTrigger(emptyList()).test(listOf(shared(5_000_000, "image/jpeg"))))
    }

    /** Each size is written as a JPEG in cache/imageTarget, shared through the FileProvider, smaller per size. */
    @Test
    fun squishWritesOneSmallerJpegPerSize() = runBlocking {
        val random = Random(7)
        val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 400) for (y in 0 until 300) bitmap.setPixel(x, y, random.nextInt() or (0xff shl 24))
        val source = File(app.cacheDir, "photo.png")
        source.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val attachment = SharedAttachment(FileInfo("photo.png", Uri.fromFile(source).toString(), "image/png", source.length()))

        val result = Squisher(listOf(ImageSourceProvider(app))).squishFile(attachment, ImageSize.all)

        val small = result.forQuality(ImageSize.SMALL)
        val medium = result.forQuality(ImageSize.MEDIUM)
        val large = result.forQuality(ImageSize.LARGE)
        assertEquals("photo.SMALL.jpeg", small.name)
        assertEquals("image/jpeg", small.type)
        assertEquals("content://com.syredor.app.fileprovider/images/photo.SMALL.jpeg", small.url)
        assertEquals(File(app.cacheDir, "imageTarget/photo.SMALL.jpeg").length(), small.size)
        assertTrue(small.size < medium.size && medium.size < large.size && large.size < source.length())
        // A copy that is not smaller than the shared file is not offered: the shared file stands for that size.
        ImageSize.all.map { result.forQuality(it) }.forEach { assertTrue(it === attachment.file || it.size < source.length()) }
        // A failed upload cleans up the app's resized copy, and only that.
        small.cleanUp()
        assertFalse(File(app.cacheDir, "imageTarget/photo.SMALL.jpeg").exists())
        assertTrue(File(app.cacheDir, "imageTarget/photo.MEDIUM.jpeg").exists())
    }
}
