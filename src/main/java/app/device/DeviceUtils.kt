package app.device

import android.content.Context

object DeviceUtils {
    /** Whether this device is a large-screen one (smallest width of 600 dp or more), which asks the web app for its desktop layout. */
    @JvmStatic
    fun getDeviceType(context: Context): Boolean = context.resources.configuration.smallestScreenWidthDp >= 600
}
