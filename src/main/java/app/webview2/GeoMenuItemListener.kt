/*
 * Opens a geo URL from a context menu by firing an ACTION_VIEW intent through IntentUtils. The
 * constructor used sets the mode. Passing the activity first gives mode 0, which launches the URL
 * unchanged. Passing the URL reference first gives mode 1, which adds a q query before launching.
 */
package app.webview2

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import app.lock2.IntentUtils
import com.syredor.app.ui.webview.WebViewActivity
import kotlin.jvm.internal.Ref

class GeoMenuItemListener : MenuItem.OnMenuItemClickListener {
    private val activity: WebViewActivity
    private val urlRef: Ref.ObjectRef<String>
    private val mode: Int

    constructor(
        activity: WebViewActivity,
        urlRef: Ref.ObjectRef<String>
    ) {
        this.mode = 0
        this.activity = activity
        this.urlRef = urlRef
    }

    constructor(
        urlRef: Ref.ObjectRef<String>,
        activity: WebViewActivity
    ) {
        this.mode = 1
        this.urlRef = urlRef
        this.activity = activity
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        val intent: Intent?
        if (mode != 0) {
            val urlRef2 = urlRef
            // Example: a reference holding "geo:1,2" yields "1,2" here and becomes
            // "geo:1,2?q=1,2", and this rewritten value is stored back into the shared reference.
            val urlWithoutQuery = ((urlRef2.element as String).removePrefix("geo:") as String?)
            urlRef2.element = "${urlRef2.element}?q=$urlWithoutQuery"
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlRef.element as String))
            IntentUtils.launchIntent(activity, intent)
        } else {
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(urlRef.element as String))
            IntentUtils.launchIntent(activity, intent)
        }
        return true
    }
}
