/*
 * Runs one device-settings switch action in a coroutine. invoke awaits a boolean from the
 * fragment's view model and writes it into the switch. After a failed biometric enrolment it also
 * shows an error dialog. The secondary constructors ignore their continuation and differ only in
 * passing an activity.
 */
package app.coroutine

import android.app.AlertDialog
import androidx.preference.SwitchPreferenceCompat
import app.background.DismissAction
import app.devicesettings.DeviceSettingsFragment
import app.lock2.LockScreenActivity
import com.syredor.app.R
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * The device settings' switch tasks, launched in the activity's scope: [kind] 2 enrolls biometrics,
 * any other kind confirms the user's credential. The switch then shows the outcome.
 */
class SettingsSuspendTask private constructor(
    @JvmField val kind: Int,
    @JvmField val fragment: DeviceSettingsFragment,
    @JvmField val activity: LockScreenActivity?,
    @JvmField val switchPreference: SwitchPreferenceCompat,
) : suspend (CoroutineScope) -> Any? {

    /**
     * This form is required for kind 2, because invoke dereferences activity with !!.
     */
    constructor(
        fragment: DeviceSettingsFragment,
        activity: LockScreenActivity,
        switchPreference: SwitchPreferenceCompat,
        continuation: Continuation<Any?>?,
        kind: Int,
    ) : this(kind, fragment, activity, switchPreference)

    /**
     * No activity is stored here, so kind 2 built this way throws NullPointerException in invoke.
     */
    constructor(
        fragment: DeviceSettingsFragment,
        switchPreference: SwitchPreferenceCompat,
        continuation: Continuation<Any?>?,
        kind: Int,
    ) : this(kind, fragment, null, switchPreference)

    override suspend fun invoke(scope: CoroutineScope): Any? {
        val viewModel = fragment.viewModel
        if (kind == 2) {
            // The switch takes the awaited result directly, so a failed enrolment leaves it
            // unchecked.
            val enabled = viewModel.enrollBiometrics(activity!!).await()
            switchPreference.isChecked = enabled
            if (!enabled) {
                AlertDialog.Builder(fragment.requireContext())
                    .setTitle(R.string.device_settings_biometrics_failed)
                    .setMessage(R.string.device_settings_auth_failed)
                    .setPositiveButton(fragment.getString(R.string.ok), DismissAction(0))
                    .create()
                    .show()
            }
        } else {
            // The fragment's current activity is cast to LockScreenActivity. A detached fragment
            // gives null and the cast throws.
            switchPreference.isChecked = viewModel.unlockApp(fragment.activity as LockScreenActivity).await()
        }
        return Unit
    }
}
