package display

import android.util.DisplayMetrics
import app.util3.AppUtils

/** Display figures read from the metrics. */
object DisplayUtils {
    fun scaledDensity(displayMetrics: DisplayMetrics): Float = AppUtils.getScaledDensity(displayMetrics)
}
