package androidx.media2.player

import app.device.DeviceNameRequest
import com.jaredrummler.android.device.DeviceName

/**
 * Looks up the market name of the request's device through android-device-names, which caches the
 * answer, and hands the info or the error to the callback on the main thread.
 */
class g0_2(
    @JvmField val request: DeviceNameRequest,
    @JvmField val callback: DeviceName.Callback,
) : Runnable {
    override fun run() {
        var info: DeviceName.DeviceInfo? = null
        var error: Exception? = null
        try {
            info = DeviceName.getDeviceInfo(request.context, request.device, request.model)
        } catch (e: Exception) {
            error = e
        }
        request.handler.post { callback.onFinished(info, error) }
    }
}
