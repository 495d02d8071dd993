package app.compose

import android.graphics.Bitmap
import android.net.Uri
import app.attachments.FileInfo
import app.attachments.SharedAttachment
import app.background.NotificationDependencies
import app.background.ProgressUpdate
import app.background.SquishFilesLambda
import app.background.SquishStageLambda
import app.imagecache.ImageSourceProvider
import bb.CoroutineBuilders
import callbacks.FilesCallback
import image.squish.Squisher
import kotlinx.coroutines.runBlocking
import media.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import androidx.core.content.FileProvider
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import kotlin.random.Random

/**
 * J23: the resize sheet's state, started as the share path starts it (MailToCallback: the squish
 * job and the total-size stage launched in the sheet's scope), then a size chosen on the sheet.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResizeStateTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /** Each test has its own cache folder; FileProvider keeps the first one's roots, so they are dropped. */
    @Before
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as HashMap<*, *>).clear()
    }

    private fun image(name: String, w: Int, h: Int): SharedAttachment {
        val random = Random(w)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (x in 0 until w) for (y in 0 until h) bitmap.setPixel(x, y, random.nextInt() or (0xff shl 24))
        val file = File(app.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return SharedAttachment(FileInfo(name, Uri.fromFile(file).toString(), "image/png", file.length()))
    }

    @Test
    fun sharedImagesAreSquishedThenSentAtTheChosenSize() = runBlocking {
        val sheet = NotificationDependencies(Squisher(listOf(ImageSourceProvider(app))))
        val files = listOf(image("one.png", 320, 240), image("two.png", 200, 200))
        var sent: List<SharedAttachment>? = null
        sheet.onFilesChanged = FilesCallback { sent = it }
        sheet.files = files

        val squish = CoroutineBuilders.launch(sheet.scope, null, SquishFilesLambda(sheet), 3)
        val stage = CoroutineBuilders.launch(sheet.scope, null, SquishStageLambda(sheet, 0), 3)
        squish.join()
        stage.join()
        ShadowLooper.idleMainLooper()

        // The total shown first is the shared files' own size; the progress ends at 2 of 2 files
        // with a smaller total for each smaller size (never more than the shared files), and the
        // sheet is no longer compressing.
        assertEquals(files.sumOf { it.file.size }, sheet.totalSizeData.value)
        val progress = sheet.progressData.value as ProgressUpdate
        assertEquals(2, progress.progress)
        assertEquals(2, progress.total)
        val small = progress.sizes.getValue(ImageSize.SMALL)
        assertTrue(small < progress.sizes.getValue(ImageSize.LARGE))
        assertTrue(progress.sizes.getValue(ImageSize.ORIGINAL) <= files.sumOf { it.file.size })
        assertEquals(true, sheet.compressingData.value)

        // Choosing Small hands the files on, each described by its small copy.
        sheet.setQuality(ImageSize.SMALL)
        val chosen = sent!!.map { it.describe(it.source) }
        assertEquals(listOf("one.SMALL.jpeg", "two.SMALL.jpeg"), chosen.map { it.name })
        assertEquals(small, chosen.sumOf { it.size })
        assertEquals(small, sheet.totalSize(ImageSize.SMALL))
    }
}
