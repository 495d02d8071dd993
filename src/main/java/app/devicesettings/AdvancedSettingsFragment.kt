/*
 * Shows the advanced device settings screen from R.xml.advanced_settings, stored in the
 * "device_settings" preferences file. The backend list is filled at creation with the names of the
 * visible endpoints. Its change is handled by a CallbackAdapter, which moves cookies and the API
 * URL to the chosen endpoint and asks for a restart. The logging, send-logs and X-ray options are
 * shown only when appSettings has biometric users. onResume logs a navigation event each time the
 * screen comes back.
 */
package app.devicesettings

import android.net.Uri
import android.os.Bundle
import androidx.media2.player.h_2
import androidx.media2.player.v0_2
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.backend.CallbackAdapter
import app.ui.actions.BaseSettingsFragment
import com.syredor.app.R
import app.network.AppLogger
import app.network.LogLevel
import app.network.NavigatingTo
import app.settings.AppSettings
import app.push.cache.TransferCookiesUseCase
import components.PreferenceReader
import util.Extensions

class AdvancedSettingsFragment : BaseSettingsFragment() {
    /** The app settings, kept in the device preference store that onAttach fills. */
    @Suppress("UNCHECKED_CAST")
    val appSettings: dagger.Lazy<AppSettings> get() = devicePreferenceStore as dagger.Lazy<AppSettings>

    /** Moves the web view's cookies when the backend changes; the graph's TransferCookiesUseCase. */
    @Suppress("UNCHECKED_CAST")
    val transferCookiesUseCase: dagger.Lazy<TransferCookiesUseCase>
        get() = PreferenceReader.fromContext(requireContext()).getComponent().appService9 as dagger.Lazy<TransferCookiesUseCase>

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        val pm = preferenceManager
        // Set before inflating, so the inflated preferences load their initial values from this
        // file and not from the default one.
        pm.sharedPreferencesName = "device_settings"
        addPreferencesFromResource(R.xml.advanced_settings)

        // Backend endpoint selector
        val backendPref = findPreference<ListPreference>("backend")
        // If the XML has no "backend" key, the list is not filled and has no listener.
        if (backendPref != null) {
            val names = appSettings.get().visibleConfigurator.endpoints.map { it.name }
            // Labels and values are both the endpoint names, so the stored value is a name;
            // CallbackAdapter looks endpoints up by that name.
            backendPref.entries = names.toTypedArray<CharSequence>()
            backendPref.entryValues = names.toTypedArray<CharSequence>()
            // Only the host of the user's URL is shown. A URL without a scheme gives a null host,
            // which the template prints as "null".
            val host = Uri.parse(appSettings.get().buildUserUrl(userIdLazy.value)).host
            // entry is the label of the stored value. If the stored name is not among the visible
            // endpoints, it is null and prints as "null".
            backendPref.summary = "${backendPref.entry} ($host)"
            // The (Int, Any) order reaches the primary constructor: kind 1, with this fragment as
            // target.
            backendPref.onPreferenceChangeListener = CallbackAdapter(1, this)
        }
        val loggingPref = findPreference<ListPreference>("logging")
        val sendLogsPref = findPreference<Preference>("send_logs")
        val xRayPref = findPreference<CheckBoxPreference>("x_ray_enabled")

        // The three options are hidden, not removed, so they keep their stored values.
        if (!appSettings.get().hasBiometricUsers()) {
            loggingPref?.isVisible = false
            sendLogsPref?.isVisible = false
            xRayPref?.isVisible = false
        } else {
            if (loggingPref != null) {
                loggingPref.summary = loggingPref.entry
                loggingPref.onPreferenceChangeListener = h_2(2, loggingPref, sendLogsPref)
                if (sendLogsPref != null) {
                    // Sending logs only makes sense while logging is on.
                    val loggingEnabled = appSettings.get().loggingLevel != "none"
                    sendLogsPref.isEnabled = loggingEnabled
                    sendLogsPref.onPreferenceClickListener = v0_2(1)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Logged on each resume, not only on first display.
        AppLogger.logEvent(NavigatingTo("AdvancedSettingsActivity"), LogLevel.INFO, Extensions.logTag(this), null)
    }

    override fun getTitle(): String = getString(R.string.advanced_settings)

}
