package app.devicesettings

import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager.Authenticators

/**
 * The "settings" button of the lock dialogs: kind 0 opens biometric enrolment (the security
 * settings before API 30), kind 1 the security settings, where a screen lock is set.
 */
class OpenSettingsAction(private val fragment: DeviceSettingsFragment, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        val intent = if (kind == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(Settings.ACTION_BIOMETRIC_ENROLL)
                .putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED, Authenticators.BIOMETRIC_WEAK)
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        fragment.startActivity(intent)
        dialog.dismiss()
    }
}
