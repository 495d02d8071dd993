/*
 * Checks three rules directly, without the main screen. CreateMailToLinkUseCase turns share extras
 * into a MailToLink, which round-trips through Moshi JSON. FileDownloader resolves save paths
 * under the public Downloads folder. DownloadCursorMapper turns a DownloadManager row into
 * DownloadProgress, DownloadFailed or LocalFile.
 */
package app.compose

import android.app.DownloadManager
import android.content.Intent
import android.database.MatrixCursor
import android.os.Environment
import android.os.Handler
import android.os.Looper
import app.network.DownloadCursorMapper
import app.network.DownloadFailed
import app.network.DownloadObserver
import app.network.DownloadProgress
import app.network.FileDownloader
import app.network.LocalFile
import io.reactivex.rxjava3.subjects.PublishSubject
import mailto.CreateMailToLinkUseCase
import com.syredor.app.domain.mailto.model.JsonAttachment
import com.syredor.app.domain.mailto.model.MailToLink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareAndDownloadRulesTest {
    /**
     * The getter returns the Robolectric application each time it is read.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Rule: shared extras become the compose request; an HTML body wins and is marked as HTML. */
    @Test
    fun sharedExtrasBecomeComposeRequest() {
        // The extras map mixes strings and string lists. EXTRA_EMAIL's list is joined with commas,
        // and an empty BCC list is treated like an absent one.
        val link = CreateMailToLinkUseCase().create(
            hashMapOf(
                Intent.EXTRA_TEXT to "plain",
                Intent.EXTRA_HTML_TEXT to "<b>rich</b>",
                Intent.EXTRA_SUBJECT to "Hello",
                Intent.EXTRA_EMAIL to listOf("a@example.org", "b@example.org"),
                Intent.EXTRA_BCC to emptyList<String>(),
            )
        )
        assertEquals("<b>rich</b>", link.body)
        assertEquals(true, link.bodyIsHtml)
        assertEquals("Hello", link.subject)
        assertEquals("a@example.org,b@example.org", link.to)
        // No CC extra was given, so cc is null.
        assertNull(link.cc)
        assertNull(link.bcc)
        // The page gets it as JSON through the generated adapters, attachments included.
        val adapter = com.squareup.moshi.Moshi.Builder().build().adapter(MailToLink::class.java)
        // copy() keeps every other field, so the round trip below also covers the text fields.
        val withFile = link.copy(attachments = listOf(JsonAttachment(2048, "content://x/1", "a.pdf", "application/pdf")))
        val json = adapter.toJson(withFile)
        assertTrue(json, json.contains("\"to\":\"a@example.org,b@example.org\"") &&
            json.contains("{\"appFileId\":\"content://x/1\",\"name\":\"a.pdf\",\"type\":\"application/pdf\",\"size\":2048}"))
        // Decoding the JSON must give back an equal link, attachment included.
        assertEquals(withFile, adapter.fromJson(json))
        // With EXTRA_TEXT alone, the plain text is the body and bodyIsHtml is false.
        val plain = CreateMailToLinkUseCase().create(hashMapOf(Intent.EXTRA_TEXT to "plain"))
        assertEquals("plain", plain.body)
        assertEquals(false, plain.bodyIsHtml)
    }

    /** Rule: a saved attachment lands in Downloads/<last URL segment>/<sanitized name>, never outside. */
    @Test
    fun downloadsStayInsideTheDownloadFolder() {
        val downloader = FileDownloader(app)
        // The base is canonicalized because the assertions compare canonical paths.
        val base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).canonicalFile
        // The folder is the URL's last segment, B1, and ':' and '?' in the name each become '_'.
        // So re:port?.pdf becomes re_port_.pdf.
        val file = downloader.resolveDownloadFile("re:port?.pdf", "http://127.0.0.1/blob/B1")
        assertEquals(File(File(base, "B1"), "re_port_.pdf"), file.canonicalFile)
        // A name of ../../etc/passwd and a last URL segment of .. must both stay inside the base.
        val escaped = downloader.resolveDownloadFile("../../etc/passwd", "http://127.0.0.1/blob/..")
        assertTrue(escaped.canonicalPath.startsWith(base.path))
        // Nothing was downloaded to that path, so the lookup returns null.
        assertNull(downloader.downloadToPathOrNull("missing.pdf", "http://127.0.0.1/blob/B1"))
    }

    /** Rule: DownloadManager rows become progress in percent, a failure reason, or the local file. */
    @Test
    fun downloadRowsMapToResults() {
        val manager = app.getSystemService(DownloadManager::class.java)
        // Observer and mapper are both created for download id 1.
        val observer = DownloadObserver(manager, 1L, PublishSubject.create(), Handler(Looper.getMainLooper()))
        val mapper = DownloadCursorMapper(observer, FileDownloader(app), 1L)
        // Builds a one-row cursor with the five DownloadManager columns the mapper reads.
        fun row(status: Int, soFar: Long = 0, total: Long = 0, reason: Int = 0, uri: String? = null) =
            MatrixCursor(arrayOf("status", "bytes_so_far", "total_size", "reason", "local_uri")).apply {
                addRow(arrayOf<Any?>(status, soFar, total, reason, uri))
            }
        // 512 of 2048 bytes gives 25 percent.
        assertEquals(25f, (mapper(row(DownloadManager.STATUS_RUNNING, 512, 2048)) as DownloadProgress).progress)
        // A total of 0 gives 0 percent instead of dividing by zero.
        assertEquals(0f, (mapper(row(DownloadManager.STATUS_PENDING, 512, 0)) as DownloadProgress).progress)
        assertEquals("Insufficient storage space",
            (mapper(row(DownloadManager.STATUS_FAILED, reason = DownloadManager.ERROR_INSUFFICIENT_SPACE)) as DownloadFailed).reason)
        // A reason with no named constant, here 404, is reported as an HTTP response code.
        assertEquals("HTTP response: 404", (mapper(row(DownloadManager.STATUS_FAILED, reason = 404)) as DownloadFailed).reason)
        // The local URI is percent-decoded, so %20 becomes a space.
        assertEquals("file:///sdcard/Download/a b.pdf",
            (mapper(row(DownloadManager.STATUS_SUCCESSFUL, uri = "file:///sdcard/Download/a%20b.pdf")) as LocalFile).location)
        // A cursor with only a status column and no row makes the mapper throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) {
            mapper(MatrixCursor(arrayOf("status")))
        }
    }
}
