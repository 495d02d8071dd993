package webclient

import android.app.Activity
import app.network.AppLogger
import util.Extensions

/**
 * The main screen's listener on its web view client: the client calls it when the page is done
 * with a compose screen opened from outside (kind 4), just before the task moves to the back.
 */
class PageEventListener(val activity: Activity, val kind: Int) : () -> Unit {
    override fun invoke() {
        AppLogger.logInfo(Extensions.logTag(activity), "Page closed, moving to background")
    }
}
