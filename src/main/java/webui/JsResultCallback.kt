package webui

import android.webkit.ValueCallback
import app.network.AppLogger
import io.sentry.config.a_2

/**
 * Receives the result of a script the screen [owner] ran in its web view, and logs it.
 */
class JsResultCallback(val owner: Any, val id: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        AppLogger.logInfo(a_2.I(owner), "Script result: $value")
    }
}
