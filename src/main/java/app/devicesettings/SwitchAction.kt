/*
 * Handles changes to switch preferences in DeviceSettingsFragment, with kind choosing the
 * behaviour. Every path returns false except turning off under kind 0, so otherwise the framework
 * does not flip the switch. When it starts a SettingsSuspendTask, the task is given the switch
 * along with the fragment. Kind 0 lets enabling go ahead only when weak biometrics can be used,
 * and otherwise shows a dialog pointing to the settings.
 */
package app.devicesettings

import app.background.DismissAction
import android.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import app.coroutine.SettingsSuspendTask
import com.syredor.app.R
import com.syredor.app.ui.SyredorActivity

class SwitchAction(
    // Selects which listener body runs.
    @JvmField val kind: Int,
    @JvmField val fragment: DeviceSettingsFragment,
    @JvmField val switchPreference: SwitchPreferenceCompat,
) : Preference.OnPreferenceChangeListener {

    /**
     * Same listener with the fragment first and the kind last.
     */
    constructor(fragment: DeviceSettingsFragment, switchPreference: SwitchPreferenceCompat, kind: Int) :
        this(kind, fragment, switchPreference)

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val context = fragment
        when (kind) {
            // Enabling needs usable biometrics; otherwise the user is sent to the settings.
            0 -> {
                // Turning the switch off needs no check and is accepted.
                return if (newValue == true) {
                    if (context.context != null) {
                        val biometricManager = BiometricManager.from(context.context!!)
                        // 255 asks for weak biometrics; 0 means they can be used.
                        if (biometricManager.canAuthenticate(255) == 0) {
                            // Throws if the hosting activity is null or not a SyredorActivity.
                            val typedActivity = context.activity as SyredorActivity
                            // The task is launched with the hosting activity and the switch, so
                            // that it can decide the switch's state itself.
                            bb.CoroutineBuilders.launch(
                                typedActivity.activityScope(),
                                null,
                                SettingsSuspendTask(context, typedActivity, this.switchPreference, null, 2),
                                3,
                            )
                            // The switch stays unchanged for now, while the task runs.
                            return false
                        }
                    }
                    // Reached when there is no context or canAuthenticate returns anything but 0.
                    AlertDialog.Builder(context.context)
                        .setTitle(context.getString(R.string.device_settings_auth_not_secure))
                        .setMessage(context.getString(R.string.device_settings_auth_go_to_settings))
                        .setPositiveButton(context.getString(R.string.settings), OpenSettingsAction(context, 0))
                        .setNegativeButton(
                            context.getString(R.string.cancel),
                            DismissAction(0),
                        )
                        .create()
                        .show()
                    false
                } else {
                    true
                }
            }
            // The change is applied by the launched task, not by the preference itself.
            else -> {
                // Any value other than false, including null, launches the task.
                if (newValue != false) {
                    val typedActivity = context.activity as SyredorActivity
                    bb.CoroutineBuilders.launch(
                        typedActivity.activityScope(),
                        null,
                        SettingsSuspendTask(context, this.switchPreference, null, 4),
                        3,
                    ).start()
                }
                // Always false, so turning off is rejected with nothing launched, and turning on
                // is left to the task.
                return false
            }
        }
    }
}
