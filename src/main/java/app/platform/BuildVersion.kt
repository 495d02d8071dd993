package app.platform

import android.os.Build

object BuildVersion {
    /** Android 9 (API 28) or newer. */
    @JvmStatic
    val isAtLeastP: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}
