package webui

import android.webkit.ValueCallback
import app.network.AppLogger
import io.sentry.config.a_2

/**
 * Receives the result of a script run in a web view: kind 2 hands it to [owner], the script's own
 * callback; the other kinds log it for the screen [owner].
 */
class JsResultCallback(val owner: Any, val id: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        @Suppress("UNCHECKED_CAST")
        if (id == 2) (owner as (Any?) -> Any?)(value) else AppLogger.logInfo(a_2.I(owner), "Script result: $value")
    }
}
