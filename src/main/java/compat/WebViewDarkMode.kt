package compat

import android.os.Build
import android.webkit.WebView

/** Lets the system darken the web view when the page is shown in dark mode (API 29+). */
object WebViewDarkMode {
    @JvmStatic
    fun allowForceDark(webView: WebView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.isForceDarkAllowed = true
        }
    }
}
