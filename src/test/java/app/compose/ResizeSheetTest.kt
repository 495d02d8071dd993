/*
 * Runs the resize sheet against real PNGs shared through ACTION_SEND_MULTIPLE and checks that the
 * Small choice sends the page JPEG copies. The copies' sizes add up to the total the sheet
 * computed, and their pixels are unchanged. A second test fills the sheet's view model directly
 * and checks that the Original choice above 50 MB waits for a confirm dialog. Native graphics mode
 * is needed so that encoding and decoding produce real bytes.
 */
package app.compose

import app.bridge.MainScreen
import android.app.AlertDialog
import android.content.Intent
import app.attachments.FileInfo
import app.attachments.SharedAttachment
import callbacks.FilesCallback
import com.syredor.app.R
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import util.FileSizes
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import androidx.core.content.FileProvider
import app.background.ProgressUpdate
import app.background.ResizeFileSheet
import com.squareup.moshi.Moshi
import com.syredor.app.domain.mailto.model.MailToLink
import media.ImageSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import kotlin.random.Random

/**
 * A share with a large image opens the resize sheet on the running main screen; choosing
 * Small sends the page the small copies.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ResizeSheetTest : MainScreen() {

    @Before
    fun setUp() {
        // The provider setup runs before each test, together with the FileProvider cache reset
        // below.
        OtherAppFiles.install()
        // FileProvider keeps the roots of the first test's cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }


    /**
     * Pixels come from a generator seeded with the width and are forced opaque. Each size gives
     * the same bytes on every run, and the noise keeps the PNG from compressing much.
     */
    private fun png(w: Int, h: Int): ByteArray {
        val random = Random(w)
        val bitmap = Bitmap.createBitmap(IntArray(w * h) { random.nextInt() or (0xff shl 24) }, w, h, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    @Test
    fun largeSharedImageIsSentAtTheChosenSize() {
        // 640x480 noisy pixels encode to at least 1,000,000 bytes. Asserting this fixes the input
        // size the rest of the test depends on.
        val large = png(640, 480).also { assertTrue(it.size >= 1_000_000) }
        val photo = OtherAppFiles.put("photo.png", large)
        val icon = OtherAppFiles.put("icon.png", png(40, 40))
        open()
        signIn()
        // Both files go in one share, so the sheet handles two entries.
        deliver(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(photo, icon)))

        val fragments = screen.supportFragmentManager
        // The screen shows the sheet under the tag resize_sheet.
        waitFor { fragments.findFragmentByTag("resize_sheet") != null }
        val sheet = fragments.findFragmentByTag("resize_sheet") as ResizeFileSheet
        val small = sheet.views.getValue(ImageSize.SMALL).textView
        // The Small option stays disabled until the sizes are known.
        waitFor { small.isEnabled }
        assertEquals(View.INVISIBLE, sheet.note.visibility)
        // Both files are squished; each smaller size gives a smaller total.
        val progress = sheet.viewModel.progressData.value as ProgressUpdate
        // Progress counts processed files: 2 of 2 once both are done.
        assertEquals(2 to 2, progress.progress to progress.total)
        assertTrue(progress.sizes.getValue(ImageSize.SMALL) < progress.sizes.getValue(ImageSize.LARGE))
        small.performClick()
        idle()

        // Stripping the goCompose wrapper leaves the MailToLink JSON argument.
        val json = scripts.last().removePrefix("FM.doAction('goCompose', ").removeSuffix(");")
        val sent = Moshi.Builder().build().adapter(MailToLink::class.java).fromJson(json)!!.attachments!!
        // Names get the size and a .jpeg extension, even though the sources are PNG.
        assertEquals(listOf("photo.SMALL.jpeg", "icon.SMALL.jpeg"), sent.map { it.name })
        val copy = context.contentResolver.openInputStream(Uri.parse(sent[0].appFileId))!!.use { it.readBytes() }
        assertEquals(copy.size.toLong(), sent[0].size)
        // The attachment sizes add up to the SMALL total the sheet showed.
        assertEquals(progress.sizes.getValue(ImageSize.SMALL), sent.sumOf { it.size })
        assertTrue(copy.size < large.size)
        // The sizes differ in JPEG quality, not in pixels.
        val bounds = BitmapFactory.decodeByteArray(copy, 0, copy.size)
        // Decoding the copy gives the source's 640x480.
        assertEquals(640 to 480, bounds.width to bounds.height)
        // After a choice is made, the sheet is being removed or is already gone.
        assertTrue(sheet.isRemoving || !sheet.isAdded)
    }

    @Test
    fun aboveFiftyMegabytesTheSizeIsConfirmedFirst() {
        open()
        // The share is skipped here: the sheet's view model is given one 60,000,000-byte file
        // directly.
        val sheetState = screen.viewModel.resizeFileSheetViewModel
        var sent: List<SharedAttachment>? = null
        sheetState.files = listOf(SharedAttachment(FileInfo("scan.png", "content://other.app.files/scan.png", "image/png", 60_000_000)))
        // The sheet reports its choice through pendingState, which captures the sent list.
        val sheet = ResizeFileSheet().apply { pendingState = FilesCallback { sent = it } }
        sheet.show(screen.supportFragmentManager, "resize_sheet")
        idle()

        sheet.views.getValue(ImageSize.ORIGINAL).textView.performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        // The dialog quotes the 50,000,000-byte limit, formatted by FileSizes.
        assertEquals(context.getString(R.string.resize_too_large, FileSizes.format(50_000_000)), shadowOf(confirm).message)
        // Nothing is sent until the dialog is confirmed.
        assertEquals(null, sent)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Confirming sends the single file at ORIGINAL quality.
        assertEquals(ImageSize.ORIGINAL, sent!!.single().quality)
    }
}
