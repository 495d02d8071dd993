package webui

import android.webkit.ValueCallback
import app.network.AppLogger
import util.Extensions

/**
 * Receives the result of a script run in a web view: kind 2 hands it to [owner], the script's own
 * callback; the other kinds log it for the screen [owner].
 */
class JsResultCallback(val owner: Any, val id: Int) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        @Suppress("UNCHECKED_CAST")
        if (id == 2) (owner as (Any?) -> Any?)(value) else AppLogger.logInfo(Extensions.logTag(owner), "Script result: $value")
    }
}
