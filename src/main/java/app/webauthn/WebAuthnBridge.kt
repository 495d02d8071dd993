/*
 * Exposes WebAuthn capability checks to JavaScript in a WebView. Support depends on Google Play
 * services reporting SUCCESS, and getVersion grades it as 0 (unsupported), 1 (Play services only)
 * or 2 (the WebView also supports web authentication).
 */
package app.webauthn

import android.webkit.JavascriptInterface
import app.account.AccountRepository
import androidx.webkit.WebViewFeature
import app.network.PlayServicesStatus

class WebAuthnBridge(private val repository: AccountRepository){
    @JavascriptInterface
    fun getVersion(): Int {
        val supported = isWebauthnSupported()
        return when {
            !supported -> 0
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION) -> 2
            else -> 1
        }
    }

    @JavascriptInterface
    fun isWebauthnSupported(): Boolean =
        repository.getPlayServicesStatus() == PlayServicesStatus.SUCCESS
}
