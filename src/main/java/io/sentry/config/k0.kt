/*
 * Maps the stored DarkMode setting to AppCompat's default night mode when invoke() runs; SYSTEM
 * follows the device's own setting.
 */
package io.sentry.config

import androidx.appcompat.app.AppCompatDelegate
import app.settings.AppSettings
import com.syredor.app.data.domain.models.DarkMode
import kotlin.coroutines.Continuation

/**
 * A coroutine body that applies the dark-mode setting to the whole app.
 */
class k0(private val settings: AppSettings, private val completion: Continuation<Unit>?) {
    fun invoke() {
        // The default night mode applies to every AppCompat activity, and started activities whose
        // mode changes are recreated.
        AppCompatDelegate.setDefaultNightMode(
            when (settings.darkMode) {
                DarkMode.ON -> AppCompatDelegate.MODE_NIGHT_YES
                DarkMode.OFF -> AppCompatDelegate.MODE_NIGHT_NO
                DarkMode.SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }
}
