/*
 * Builds the device settings screen from three preference XML resources, stored in the
 * "device_settings" shared-preferences file, and attaches listeners to the screen-lock,
 * desktop-site, advanced and push entries. In the fragment lifecycle onAttach runs before
 * onCreatePreferences, so the view model is built from the app component's factory before any
 * preference is wired. onCreatePreferences sets summaries and switch states from AppSettings, the
 * API level and biometric support, then calls setupVersionInfo. That method composes a four-line
 * summary of app version, WebView provider, OS version and device name, caching the device name in
 * a field and, for some models, starting a DeviceNameRequest task in the background.
 */
package app.devicesettings

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.webkit.WebView
import androidx.biometric.BiometricManager
import androidx.media2.player.g0_2
import androidx.media2.player.v0_2
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.account.SessionComponent
import app.components.PreferenceReader
import app.config.FeatureFlags
import com.jaredrummler.android.device.DeviceName as CoroutineUtils
import app.di.AppComponent
import app.lock2.ViewModelFactory
import app.device.DeviceNameRequest
import app.network.AppLogger
import app.network.LogLevel
import app.network.NavigatingTo
import app.network.PackageVersionInfo
import app.settings.AppSettings
import app.ui.actions.BaseSettingsFragment
import com.syredor.app.R
import com.syredor.jmap.models.core.UserId
import util.Extensions

class DeviceSettingsFragment : BaseSettingsFragment() {

    /**
     * Cache for the computed device name. Once set, later setupVersionInfo calls skip the
     * capitalizing, reflection and lookup.
     */
    private var deviceName: String? = null
    /**
     * Set in onAttach. Reading it before then throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: DeviceSettingsViewModel

    /** Flipped by each change of "request desktop site"; the page reloads when it ends up set. */
    var isScreenLockEnabled = false

    /**
     * Logs a navigation event on every resume, not just the first display.
     */
    override fun onResume() {
        super.onResume()
        AppLogger.logEvent(
            NavigatingTo("DeviceSettingsFragment"),
            LogLevel.INFO,
            Extensions.logTag(this),
            null,
        )
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // Must be set before the resources are inflated, so that the inflated preferences read and
        // write the "device_settings" file rather than the default one.
        preferenceManager.sharedPreferencesName = "device_settings"
        addPreferencesFromResource(R.xml.reading_settings)
        addPreferencesFromResource(R.xml.security_settings)
        addPreferencesFromResource(R.xml.device_settings)

        setupVersionInfo()

        // Show the selected entry as the summary
        val prefValue: ListPreference? = findPreference(getString(R.string.screen_lock_timeout))
        // The summary is set once here, so it shows the entry selected when the screen opens.
        prefValue?.let {
            it.summary = it.entry
            it.onPreferenceChangeListener = v0_2(2)
        }

        val prefRequestDesktopSite: Preference? = findPreference("request_desktop_site")
        prefRequestDesktopSite?.onPreferenceChangeListener = PreferenceActions(this, 0)

        val prefAuthenticate: SwitchPreferenceCompat? = findPreference(getString(R.string.screen_lock_authenticate))
        prefAuthenticate?.let {
            val appSettingsStore =
                devicePreferenceStore.get() as AppSettings
            val needsAuth = appSettingsStore.authRequired
            // The switch shows checked only when no auth is required.
            it.isChecked = !needsAuth
            // Only in the auth-required case is the switch forced on-enabled and unchecked, and
            // only then does it get a change listener; otherwise its changes are not observed
            // here.
            if (needsAuth) {
                it.isEnabled = true
                it.isChecked = false
                it.onPreferenceChangeListener =
                    SwitchAction(this, prefAuthenticate, 1)
            }
        }

        val prefLockEnabled: SwitchPreferenceCompat? = findPreference(getString(R.string.screen_lock_enabled))
        prefLockEnabled?.onPreferenceChangeListener = PreferenceActions(this, 4)

        val prefRequireBiometrics: SwitchPreferenceCompat? =
            findPreference(getString(R.string.screen_lock_require_biometrics))
        prefRequireBiometrics?.let {
            // On API 30 and below the switch is disabled and gets no listener.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
                it.isEnabled = false
            } else {
                // Biometrics can be required when they are available, even if none are enrolled yet
                var canUseBiometrics = false
                // With no attached context, canUseBiometrics stays false and the switch stays
                // disabled.
                val ctx = context
                if (ctx != null) {
                    val result = BiometricManager.from(ctx)
                        .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
                    // Any other result, such as no hardware or a hardware error, disables the
                    // switch.
                    canUseBiometrics = result == BiometricManager.BIOMETRIC_SUCCESS ||
                        result == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
                }
                it.isEnabled = canUseBiometrics
                it.onPreferenceChangeListener = SwitchAction(this, prefRequireBiometrics, 0)
            }
        }

        val prefAdvanced: Preference? = findPreference("advanced")
        prefAdvanced?.onPreferenceClickListener = PreferenceActions(this, 2)
    }

    override fun getTitle(): String = getString(R.string.device_settings_toolbar_title)

    private fun setupVersionInfo() {
        val versionInfo: Preference? = findPreference("version_info")
        versionInfo?.let {
            var versionNumber: String? = null
            try {
                versionNumber = context?.let { PackageVersionInfo(it).versionName }
            } catch (e: PackageManager.NameNotFoundException) {
                AppLogger.logError(
                    Extensions.logTag(this),
                    "couldn't get package version: ${Log.getStackTraceString(e)}",
                    e,
                )
                // A missing package makes the first summary line show version "0".
                versionNumber = "0"
            }
            val versionCode: Int = FeatureFlags.versionCode.toInt()
            val versionCodeString = getString(R.string.app_name) + " " + versionNumber + "." + versionCode

            var webViewVersion: String? = null
            // Null when there is no context, no current WebView package, or the provider package
            // is disabled. Otherwise it is the provider's user-visible label.
            val webViewProviderPackageName = context?.let {
                WebView.getCurrentWebViewPackage()?.let { webViewPackage ->
                    webViewPackage.applicationInfo
                        ?.takeIf { applicationInfo -> applicationInfo.enabled }
                        ?.let { applicationInfo ->
                            it.packageManager
                                .getApplicationLabel(applicationInfo)
                                .toString()
                        }
                }
            }

            context?.let {
                // Read even when the provider is disabled, but only used below when a label was
                // found.
                webViewVersion = WebView.getCurrentWebViewPackage()?.versionName
            }

            // Yields "Label: version" or just "Label" when the version is null. With no label the
            // result is "Unknown", even if a version exists.
            val webViewInfo = webViewProviderPackageName?.let {
                webViewVersion?.let { version -> "$webViewProviderPackageName: $version" }
                    ?: webViewProviderPackageName
            } ?: "Unknown"

            val osVersion =
                "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")"

            var deviceName = this.deviceName
            if (deviceName == null) {
                val device = Build.DEVICE
                val model = Build.MODEL

                // Capitalize the first letter of every word of the model
                deviceName = if (TextUtils.isEmpty(model)) {
                    model
                } else {
                    val builder = StringBuilder()
                    var capitalizeNext = true
                    for (c in model.toCharArray()) {
                        if (capitalizeNext && Character.isLetter(c)) {
                            builder.append(Character.toUpperCase(c))
                            capitalizeNext = false
                        } else {
                            if (Character.isWhitespace(c)) {
                                capitalizeNext = true
                            }
                            builder.append(c)
                        }
                    }
                    builder.toString()
                }

                // Obtains the Application by reflection, trying ActivityThread first and then
                // AppGlobals. If both fail, a RuntimeException aborts setupVersionInfo.
                val application: Application? = try {
                    Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication")
                        .invoke(null) as Application?
                } catch (e: Exception) {
                    try {
                        Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication")
                            .invoke(null) as Application?
                    } catch (e1: Exception) {
                        throw RuntimeException("DeviceName must be initialized before usage.")
                    }
                }
                // A non-null market name replaces the capitalized model.
                val marketName = CoroutineUtils.getDeviceInfo(application, device, model).marketName
                if (marketName != null) {
                    deviceName = marketName
                }
                // Cached before the check below, which may overwrite it with a
                // manufacturer-prefixed form.
                this.deviceName = deviceName

                // True only when capitalizing changed nothing and no market name was found. For
                // example, model "AB-100" stays "AB-100" and becomes the manufacturer followed by
                // " AB-100".
                if (Build.MODEL == deviceName) {
                    deviceName = Build.MANUFACTURER + " " + deviceName
                    this.deviceName = deviceName

                    // Look up the market name in the background, off the main thread
                    val defaultPrefs = DeviceNameRequest(context!!.applicationContext)
                    val callback = PreferenceActions(this, 1)
                    // Seeds device and model only when both are unset; a request with either value
                    // already present is left as is.
                    if (defaultPrefs.device == null && defaultPrefs.model == null) {
                        defaultPrefs.device = Build.DEVICE
                        defaultPrefs.model = Build.MODEL
                    }
                    val task = g0_2(defaultPrefs, callback)
                    // On the main thread the task runs on a new thread; on any other thread it
                    // runs synchronously here.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        Thread(task).start()
                    } else {
                        task.run()
                    }
                }
            }

            // The four summary lines are app name with version and code, WebView info, OS version,
            // and device name.
            versionInfo.summary = versionCodeString + "\n" + webViewInfo + "\n" + osVersion + "\n" + deviceName
        }

        val firebaseCloudMsg: Preference? = findPreference("push")
        // The push entry always shows a fixed string title as its summary.
        firebaseCloudMsg?.summary = getString(R.string.device_settings_firebase_cloud_message_title)
        firebaseCloudMsg?.onPreferenceClickListener =
            PreferenceActions(this, 3)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Each of these casts throws ClassCastException if the component, factory or holder value
        // has another type.
        val appComponent = PreferenceReader.from(context).component() as AppComponent
        val viewModelFactory = appComponent.viewModelFactoryProvider.get() as ViewModelFactory
        val userId = lazyHolder.value as UserId
        val modelClass = DeviceSettingsViewModel::class.java
        if (!modelClass.isAssignableFrom(DeviceSettingsViewModel::class.java)) {
            throw IllegalArgumentException("Unknown ViewModel class")
        }
        // A new instance is created on every attach, built directly rather than through a
        // ViewModelProvider, so it is not kept in a ViewModelStore across reattachments.
        viewModel = DeviceSettingsViewModel(
            (viewModelFactory.sessionComponent.get() as SessionComponent).session,
            viewModelFactory.preferenceStore,
            viewModelFactory.unlockAppUseCase,
            viewModelFactory.enrollBiometricUseCase,
            userId,
        )
    }

}
