package viewer

import android.webkit.WebViewClient
import com.syredor.app.ui.renvenor.RenveNorActivity

/** The viewer's web view client: the file stays in the viewer's web view. */
class AttachmentWebViewClient(private val activity: RenveNorActivity) : WebViewClient()
