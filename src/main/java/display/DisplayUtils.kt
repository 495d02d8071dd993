package display

import android.util.DisplayMetrics

/** Display figures read from the metrics. */
object DisplayUtils {
    @Suppress("DEPRECATION")
    fun scaledDensity(displayMetrics: DisplayMetrics): Float = displayMetrics.scaledDensity
}
