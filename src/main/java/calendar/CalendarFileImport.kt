/*
 * Runs as a coroutine block: the file's details are read on the IO dispatcher, and a
 * FileNotFoundException is logged, shown as a toast and ends the screen; otherwise the details go
 * to the page as an attachment.
 */
package calendar

import android.net.Uri
import android.widget.Toast
import app.attachments.FileInfo
import app.coroutine.CoroutineTasks
import app.network.AppLogger
import app.network.ErrorImportingCalendarFile
import app.webview2.ActionLambda
import com.syredor.app.R
import com.syredor.app.domain.mailto.model.JsonAttachment
import com.syredor.app.ui.webview.WebViewActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException
import util.Extensions

/**
 * Imports the calendar file another app opened with this one: reads its name, type and size, then
 * hands it to the web calendar (importCalendarFiles) once the page has a session.
 */
class CalendarFileImport(
    private val activity: WebViewActivity,
    private val uri: Uri,
    private val continuation: Any?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val info = try {
            // The result is cast to FileInfo; exceptions other than FileNotFoundException
            // propagate to the caller.
            withContext(Dispatchers.IO) { CoroutineTasks(4, activity.contentFileHelper, uri).execute() } as FileInfo
        } catch (e: FileNotFoundException) {
            AppLogger.logException(ErrorImportingCalendarFile(uri.toString()), Extensions.logTag(activity), e)
            // A SecurityException cause means the shared URI could not be read, which gets a
            // different message from an invalid file.
            val message = if (e.cause is SecurityException) R.string.toast_cant_access_shared_file else R.string.toast_invalid_calendar_file
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            activity.finishSkippingLock()
            // Returning here keeps a failed read from reaching the page.
            return
        }
        val attachment = JsonAttachment(info.size, info.url, info.name, info.type)
        activity.withSession(ActionLambda(0, activity, attachment))
    }
}
