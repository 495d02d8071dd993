package io.sentry.config

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.settings.AppSettings
import com.syredor.app.data.domain.models.DarkMode
import com.syredor.app.ui.webview.javascript.SetAppearance

/**
 * The log tag of an object: its class's simple name.
 */
object a_2 {
    @JvmStatic
    fun I(obj: Any): String = obj.javaClass.simpleName

    /** Adds the subscription to the bag, which ends it with the others. */
    @JvmStatic
    fun d(disposable: io.reactivex.rxjava3.disposables.Disposable, bag: io.reactivex.rxjava3.disposables.CompositeDisposable): Boolean = bag.add(disposable)

    /**
     * Applies the app's dark-mode setting to a screen; an appearance the page sets
     * (system/on/off) is stored as that setting first.
     */
    @JvmStatic
    fun k0(activity: AppCompatActivity, settings: AppSettings, appearance: Any?) {
        (appearance as? SetAppearance)?.let { settings.darkMode = DarkMode.fromString(it.appearance) }
        activity.delegate.localNightMode = when (settings.darkMode) {
            DarkMode.ON -> AppCompatDelegate.MODE_NIGHT_YES
            DarkMode.OFF -> AppCompatDelegate.MODE_NIGHT_NO
            DarkMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }
    }
}
