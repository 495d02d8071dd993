/*
 * Copies shared URIs into app storage one at a time on the IO dispatcher and wraps each imported
 * file as a SharedAttachment. The list is then handed to MailToCallback through the activity's
 * session. A file that cannot be found is logged and skipped, so compose still opens with the
 * files that were imported.
 */
package app.webview2

import android.net.Uri
import android.widget.Toast
import app.attachments.FileInfo
import app.attachments.SharedAttachment
import bb.CoroutineBuilders
import app.dispatchers.IoDispatcher
import app.files.ImportFileLambda
import app.network.AppLogger
import app.network.ErrorReadingShare
import com.syredor.app.R
import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.WebViewActivity
import java.io.FileNotFoundException
import util.Extensions

class SharedFileCollector(private val activity: WebViewActivity, private val attachments: List<Uri>, private val extras: HashMap<*, *>, private val link: MailToLink?) {

    /** Imports the files at [attachments] to the application's storage, and waits until the files have been imported before sending the user to the compose page. */
    suspend fun collect() {
        val attachFiles = mutableListOf<SharedAttachment>()

        attachments.forEach {
            try {
                val helper = activity.contentFileHelper
                // Each import is awaited before the next one starts, so the attachments keep the
                // order of the URIs.
                val fileInfo = CoroutineBuilders.withContext(IoDispatcher.instance, ImportFileLambda(helper, it, null)) as FileInfo

                AppLogger.logInfo(
                    Extensions.logTag(attachFiles),
                    "Shared in file(\n\turl:" + fileInfo.url + ",\n\tfilename:" + fileInfo.fileName + "\n\tmime-type:" + fileInfo.mimeType + "\n)"
                )

                // Add the imported file to the list of attachments.
                attachFiles.add(SharedAttachment(fileInfo))
            } catch (e: FileNotFoundException) {
                AppLogger.logException(ErrorReadingShare(it.toString()), Extensions.logTag(attachFiles), e)

                // Only a FileNotFoundException caused by a SecurityException shows a toast, and
                // other not-found errors are only logged. Exceptions of other types are not caught
                // here.
                if (e.cause is SecurityException) {
                    Toast.makeText(activity, R.string.toast_cant_access_shared_file, Toast.LENGTH_LONG).show()
                }
            }
        }
        // If every import failed, the list is empty and compose opens from the link alone.
        attachFiles.toList().let { activity.withSession(MailToCallback(it, activity, extras, link, 0)) }
    }
}
