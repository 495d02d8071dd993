/*
 * Checks uploads the page starts with app.uploadFile after a file arrives through ACTION_SEND.
 * Progress and the final answer return as fileDidProgress and fileDidFinish scripts, while a
 * missing file or an unreachable server produces fileDidError. An abort after the first progress
 * event leaves no new finish, no new error and no stored blob. The file must be delivered before
 * uploadFile names its appFileId.
 */
package app.compose

import app.bridge.MainScreen
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The page uploads a shared file through app.uploadFile to the JMAP stand-in's blob upload. */
@RunWith(RobolectricTestRunner::class)
class PageUploadTest : MainScreen() {

    @Before
    fun otherApp() {
        OtherAppFiles.install()
    }


    /**
     * The trailing ", " keeps fileDidFinish from also matching prefixes of other action names.
     */
    private fun actions(name: String) = scripts.filter { it.startsWith("FM.doAction('$name', ") }

    @Test
    fun sharedFileIsUploadedWithProgressThenFinish() {
        // The 3000 patterned bytes let the stored blob be compared byte for byte and give the
        // expected loaded and total counts.
        val pdf = OtherAppFiles.put("notes.pdf", ByteArray(3000) { (it % 7).toByte() })
        open()
        signIn()
        // Delivering the share registers the content URI. uploadFile then refers to it by that
        // URI, with the account id u1000 at the end of the upload URL.
        deliver(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf))
        page.uploadFile("{\"appFileId\":\"$pdf\",\"uploadUrl\":\"${server.uploadUrl}u1000/\"}")
        waitFor { actions("fileDidFinish").isNotEmpty() }

        // single() also checks that exactly one request reached the upload path.
        val upload = server.calls.single { it.path == "/jmap/upload/u1000/" }
        assertEquals("Bearer token-1", upload.headers["Authorization"])
        assertEquals("application/pdf", upload.headers["Content-type"])
        val blob = server.store.blob("u1000", "B1")!!
        assertTrue(blob.bytes.contentEquals(OtherAppFiles.dir.resolve("notes.pdf").readBytes()))
        // The last progress event must report all 3000 bytes.
        assertTrue(actions("fileDidProgress").last(), actions("fileDidProgress").last().contains("\"loaded\":3000,\"total\":3000"))
        // The server's JSON reply is passed on as an escaped string in "body", with the
        // server-assigned blob id B1.
        assertEquals("FM.doAction('fileDidFinish', {\"appFileId\":\"$pdf\",\"status\":200,\"body\":" +
            "\"{\\\"accountId\\\":\\\"u1000\\\",\\\"blobId\\\":\\\"B1\\\",\\\"type\\\":\\\"application/pdf\\\",\\\"size\\\":3000}\"});",
            actions("fileDidFinish").single())
        assertTrue(screen.viewModel.uploadErrorFiles.isEmpty())
    }

    @Test
    fun serverErrorsMissingFilesOfflineAndAbort() {
        val pdf = OtherAppFiles.put("big.pdf", ByteArray(200_000))
        open()
        signIn()
        val upload = "${server.uploadUrl}u1000/"
        fun send(uri: String, url: String = upload) = page.uploadFile("{\"appFileId\":\"$uri\",\"uploadUrl\":\"$url\"}")

        // The server's refusal comes back as a finished upload with its status and body.
        server.failNext(503)
        // A 503 reply is reported as fileDidFinish with that status and body, not as fileDidError.
        send("$pdf")
        waitFor { actions("fileDidFinish").isNotEmpty() }
        assertEquals("FM.doAction('fileDidFinish', {\"appFileId\":\"$pdf\",\"status\":503,\"body\":\"failure 503\"});",
            actions("fileDidFinish").single())

        // gone.pdf was never put, so this upload ends as fileNotFound.
        send("content://other.app.files/gone.pdf")
        // Opening and closing a socket on port 0 yields a free local port with no listener, so
        // connecting fails and the upload is reported as offline.
        val offline = "http://127.0.0.1:${java.net.ServerSocket(0).use { it.localPort }}/jmap/upload/u1000/"
        send("$pdf", offline)
        waitFor { actions("fileDidError").size == 2 }
        assertEquals(listOf("FM.doAction('fileDidError', {\"appFileId\":\"content://other.app.files/gone.pdf\",\"type\":\"fileNotFound\"});",
            "FM.doAction('fileDidError', {\"appFileId\":\"$pdf\",\"type\":\"offline\"});"), actions("fileDidError"))

        // The page aborts once the first bytes are out: nothing is stored and nothing is reported.
        var aborted = false
        // On the first progress action only, the page aborts the upload. The subscriber thread
        // then blocks for 500 ms.
        screen.viewModel.jsActions.subscribe {
            if (!aborted && it.key.startsWith("FM.doAction('fileDidProgress'")) {
                aborted = true
                page.abortUpload("{\"appFileId\":\"$pdf\"}")
                Thread.sleep(500)
            }
        }
        send("$pdf")
        // Waiting for the error set to empty ties the checks below to the aborted upload having
        // settled.
        waitFor { aborted && screen.viewModel.uploadErrorFiles.isEmpty() }
        idle()
        // The counts stay at the 503 finish and the two earlier errors, so the abort reported
        // nothing.
        assertEquals(1, actions("fileDidFinish").size)
        assertEquals(actions("fileDidError").toString(), 2, actions("fileDidError").size)
        // The 503 reply stored nothing either, so B1 would exist only if the aborted upload had
        // completed.
        assertEquals(null, server.store.blob("u1000", "B1"))
    }
}
