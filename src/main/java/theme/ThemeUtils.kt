package theme

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.settings.AppSettings
import com.syredor.app.data.domain.models.DarkMode
import com.syredor.app.ui.webview.javascript.SetAppearance

object ThemeUtils {
    /** Whether [context] is shown in the dark theme (its night mode is on). */
    @JvmStatic
    fun isDarkTheme(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    /**
     * Applies the app's dark-mode setting to a screen; an appearance the page sets
     * (system/on/off) is stored as that setting first.
     */
    @JvmStatic
    fun applyDarkMode(activity: AppCompatActivity, settings: AppSettings, appearance: Any?) {
        (appearance as? SetAppearance)?.let { settings.darkMode = DarkMode.fromString(it.appearance) }
        activity.delegate.localNightMode = when (settings.darkMode) {
            DarkMode.ON -> AppCompatDelegate.MODE_NIGHT_YES
            DarkMode.OFF -> AppCompatDelegate.MODE_NIGHT_NO
            DarkMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }
}
