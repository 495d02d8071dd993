package legal

import android.content.Intent
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.lock2.IntentUtils
import com.syredor.app.ui.settings.device.about.LegalActivity

/**
 * Keeps the bundled page in the view and opens its links to the web in another app.
 */
class LegalWebViewClient(private val activity: LegalActivity, private val flags: Int) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        if (request.url.scheme == "file") return false
        IntentUtils.launchIntent(activity, Intent(Intent.ACTION_VIEW, request.url))
        return true
    }
}
