package theme

import android.content.Context
import android.content.res.Configuration

object ThemeUtils {
    /** Whether [context] is shown in the dark theme (its night mode is on). */
    @JvmStatic
    fun isDarkTheme(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
