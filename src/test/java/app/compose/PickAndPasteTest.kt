/*
 * Covers the two ways files reach the page from outside the web view. A file input's
 * onShowFileChooser starts an ACTION_OPEN_DOCUMENT request whose result, or cancellation, is
 * handed to the page's ValueCallback. Pasted or keyboard-committed images are base64-encoded into
 * an insertImagesFromFiles action. The paste test installs OtherAppFiles itself, before putting
 * files and opening the screen.
 */
package app.compose

import app.bridge.MainScreen
import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.view.inputmethod.EditorInfo
import androidx.core.view.inputmethod.EditorInfoCompat
import androidx.core.view.inputmethod.InputConnectionCompat
import androidx.core.view.inputmethod.InputContentInfoCompat
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.core.view.ContentInfoCompat
import androidx.core.view.ViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The page's file input opens the picker and gets the picked files; an image pasted into the web view goes to the page. */
@RunWith(RobolectricTestRunner::class)
class PickAndPasteTest : MainScreen() {


    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun fileInputGetsThePickedFilesOrNone() {
        open()
        val webView = screen.webView!!
        val activity = shadowOf(screen)
        val picked = mutableListOf<List<Uri>>()
        val callback = ValueCallback<Array<Uri>> { picked.add(it.toList()) }
        val a = Uri.parse("content://other.app.files/a.pdf")
        val b = Uri.parse("content://other.app.files/b.txt")

        // true means the screen has taken the callback and will answer it.
        assertTrue(shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, params))
        idle()
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals(true, request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        assertEquals("*/*", request.type)
        // The two picks arrive as clip data items, a first and then b.
        val result = Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } }
        activity.receiveResult(request, Activity.RESULT_OK, result)

        // Cancelled: the page still gets an answer.
        shadowOf(webView).webChromeClient!!.onShowFileChooser(webView, callback, params)
        idle()
        // A cancel with no data still invokes the callback.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        // The cancel yields one Uri.EMPTY rather than null or an empty array.
        assertEquals(listOf(listOf(a, b), listOf(Uri.EMPTY)), picked)
        // The screen clears its stored callback after answering, so a later chooser starts fresh.
        assertNull(screen.fileChooserCallback)
    }

    @Test
    fun pastedImageIsInsertedInThePage() {
        OtherAppFiles.install()
        val bytes = byteArrayOf(-119, 80, 78, 71, 1, 2, 3)
        val image = OtherAppFiles.put("pasted.png", bytes)
        open()
        // newUri asks the content resolver for the type, which the provider derives from the .png
        // extension.
        val clip = ClipData.newUri(context.contentResolver, "image", image)
        // A null remainder means the web view consumed the whole clip.
        val rest = ViewCompat.performReceiveContent(screen.webView!!,
            ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_CLIPBOARD).build())
        idle()
        assertNull(rest)
        // The page expects URL-safe Base64 with no line breaks and no padding.
        val data = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        assertEquals("FM.doAction('insertImagesFromFiles', {\"entries\":[{\"data\":\"$data\",\"fileName\":\"pasted.png\",\"mimeType\":\"image/png\"}]});",
            scripts.last())

        // The same from the keyboard: its input connection takes images and hands them on.
        val sticker = OtherAppFiles.put("sticker.png", byteArrayOf(1, 2, 3))
        val info = EditorInfo()
        val connection = screen.webView!!.onCreateInputConnection(info)!!
        assertEquals(listOf("image/*"), EditorInfoCompat.getContentMimeTypes(info).toList())
        // true means the committed sticker was accepted, and the next script names its file.
        assertTrue(InputConnectionCompat.commitContent(connection, info,
            InputContentInfoCompat(sticker, ClipDescription("sticker", arrayOf("image/png")), null), 0, null))
        idle()
        assertTrue(scripts.last(), scripts.last().contains("\"fileName\":\"sticker.png\""))
    }
}
