package viewer

import android.webkit.DownloadListener
import com.syredor.app.ui.renvenor.RenveNorActivity

/** A download started from the viewer's web view saves the attachment to Downloads. */
class AttachmentDownloadListener(private val activity: RenveNorActivity) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        activity.startDownload()
    }
}
