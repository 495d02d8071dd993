package app.webview

import android.content.Context
import android.content.Intent
import com.syredor.app.ui.webview.WebViewActivity

object WebViewIntents {
    /**
     * An explicit intent for the web view screen; callers set the action and extras.
     */
    @JvmStatic
    fun newIntent(context: Context): Intent = Intent(context, WebViewActivity::class.java)
}
