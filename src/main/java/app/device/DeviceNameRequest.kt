package app.device

import android.content.Context
import android.os.Handler

/**
 * One device-name lookup: the device codename and model to look up, and the main-thread handler
 * the result is handed back on.
 */
class DeviceNameRequest(@JvmField val context: Context) {
    @JvmField
    val handler = Handler(context.mainLooper)
    @JvmField
    var device: String? = null
    @JvmField
    var model: String? = null
}
