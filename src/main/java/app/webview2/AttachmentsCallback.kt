package app.webview2

import app.attachments.SharedAttachment
import callbacks.FilesCallback
import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.WebViewActivity

/**
 * Opens compose for [link] (or the shared [params]) once the shared files' sizes are chosen.
 */
class AttachmentsCallback(
    private val activity: WebViewActivity,
    private val params: HashMap<*, *>,
    private val link: MailToLink?,
) : FilesCallback {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(files: List<SharedAttachment>) {
        activity.composeMailToLink(params as HashMap<String, Any>, link, files)
    }
}
