/*
 * Runs the main screen and checks that each attachment the page opens with goViewBlob is
 * downloaded from the local server and shown by its type. A PDF is saved to the downloads file
 * named for its URL, a PNG decodes into the scale image view, and plain text is loaded from a file
 * into a WebView. The view helper stores the bytes as a blob, calls the bridge and checks the
 * intent it starts. It then builds that viewer activity, whose views the test waits on, since
 * downloads run off the main thread.
 */
package app.compose

import app.bridge.MainScreen
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import androidx.core.content.FileProvider
import org.robolectric.shadows.ShadowEnvironment
import androidx.appcompat.widget.Toolbar
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import java.io.ByteArrayOutputStream
import android.view.View
import android.webkit.WebView
import com.syredor.app.R
import com.syredor.app.ui.renvenor.RenveNorActivity
import com.syredor.app.ui.webview.javascript.Blob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The page's app.goViewBlob opens the attachment viewer, which downloads the blob from the stand-in and shows it by type. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AttachmentViewerTest : MainScreen() {


    /** A one-page PDF, 200 x 200 points. */
    private fun pdf(): ByteArray {
        // Three objects: catalog, page tree and one 200 x 200 page; objects are numbered from 1 in
        // list order.
        val objects = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 200] >>")
        val out = StringBuilder("%PDF-1.4\n")
        // Each offset is taken before its object is appended, so it is that object's start; the
        // text is ASCII, so character counts equal byte offsets.
        val offsets = objects.mapIndexed { i, o -> out.length.also { out.append("${i + 1} 0 obj\n$o\nendobj\n") } }
        val xref = out.length
        // The table lists objects.size + 1 entries, 4 here, because entry 0 is the free head
        // entry.
        out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
        // Offsets are written as ten zero-padded digits, as each table line needs.
        offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
        // startxref gives the offset of the xref table recorded above.
        out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        return out.toString().toByteArray()
    }

    /**
     * Stores the bytes as a blob of u1000 and opens it through the page; the started intent must
     * carry an equal Blob before the viewer is built from it.
     */
    private fun view(name: String, type: String, bytes: ByteArray): RenveNorActivity {
        val blobId = server.store.putBlob("u1000", type, bytes)
        val url = "${server.downloadUrl}u1000/$blobId/$name"
        page.goViewBlob("{\"url\":\"$url\",\"name\":\"$name\",\"size\":${bytes.size},\"type\":\"$type\"}")
        idle()
        val intent = shadowOf(screen).nextStartedActivity
        assertEquals(RenveNorActivity::class.java.name, intent.component!!.className)
        assertEquals(Blob(url, name, bytes.size.toLong(), type), intent.getSerializableExtra("blob", Blob::class.java))
        return Robolectric.buildActivity(RenveNorActivity::class.java, intent).setup().get()
    }

    @Test
    fun filesAreDownloadedAndShownByType() {
        // On a device the public Downloads folder is inside external storage (FileProvider's
        // external-path root); Robolectric keeps them apart. FileProvider keeps earlier tests' roots.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).parentFile!!.toPath())
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        open()
        signIn()
        // The attachment manager computes where a downloaded file is saved.
        val downloads = (component.accountRepositoryProvider.get() as app.account.AccountRepository).attachmentManager

        // A PDF is downloaded for the pager (PdfRenderer itself has no native side under Robolectric).
        val report = pdf()
        val viewer = view("report.pdf", "application/pdf", report)
        // The URL names blob B1, the id the test expects the PDF to have been stored under.
        val saved = downloads.resolveDownloadFile("report.pdf", "${server.downloadUrl}u1000/B1/report.pdf")
        // The download is complete once the file reaches the PDF's length.
        waitFor { saved.length() == report.size.toLong() }
        assertTrue(saved.readBytes().contentEquals(report))
        assertEquals("report.pdf", viewer.findViewById<Toolbar>(R.id.viewer_tool_bar).title)

        // A 64 x 48 bitmap encoded as PNG; the viewer must report these source dimensions.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val image = view("photo.png", "image/png", png.toByteArray()).findViewById<SubsamplingScaleImageView>(R.id.image_view)
        // sWidth stays 0 until the image has been decoded.
        waitFor { image.sWidth > 0 }
        assertEquals(64 to 48, image.sWidth to image.sHeight)
        assertEquals(View.VISIBLE, image.visibility)

        val text = view("notes.txt", "text/plain", "hello".toByteArray())
        val web = text.findViewById<WebView>(R.id.webView)
        waitFor { shadowOf(web).lastLoadedUrl != null }
        assertEquals("hello", File(shadowOf(web).lastLoadedUrl.removePrefix("file://")).readText())
        assertEquals(View.VISIBLE, web.visibility)

        // Share hands the downloaded file to the chooser.
text.findViewById<Toolbar>(R.id.viewer_tool_bar).menu.performIdentifierAction(R.id.share_item, 0)
        // The share starts the chooser asynchronously; peek waits without taking it, so the next
        // line can take it.
        waitFor { shadowOf(text).peekNextStartedActivity() != null }
        val chooser = shadowOf(text).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        // The shared URI is read back through the content resolver, proving it gives access to the
        // downloaded bytes.
        assertEquals("hello", context.contentResolver.openInputStream(shared)!!.use { it.readBytes().decodeToString() })
    }
}
