/*
 * Gives DeviceSettingsFragment one listener type for change, click and device-name callbacks, with
 * kind choosing the behaviour. For changes, kind 0 toggles the screen-lock flag and reports it
 * through the activity result. Other kinds let enabling go ahead only on a device with a secure
 * lock screen. For clicks, kind 2 pushes AdvancedSettingsFragment onto the settings container, and
 * other kinds show a dialog with push token, last notification and Play Services status. The
 * device-name callback does nothing.
 */
package app.devicesettings

import app.background.DismissAction
import android.app.Activity
import android.app.AlertDialog
import android.app.KeyguardManager
import androidx.preference.Preference
import com.jaredrummler.android.device.DeviceName
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.settings.SyredorPreferenceActivity

class PreferenceActions(
    @JvmField val kind: Int,
    @JvmField val fragment: DeviceSettingsFragment,
) : Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DeviceName.Callback {

    /**
     * Same listener with the fragment first.
     */
    constructor(fragment: DeviceSettingsFragment, kind: Int) : this(kind, fragment)

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val context = fragment
        when (kind) {
            // Toggles the flag and reports it back through the activity result.
            0 -> {
                // Flips the fragment's own flag instead of reading newValue, so it stays right
                // only while every change is a toggle of the current state.
                context.isScreenLockEnabled = !context.isScreenLockEnabled
                context.resultIntent.putExtra("require_refresh", context.isScreenLockEnabled)
                context.resultIntent = context.resultIntent
                // With no activity attached, the flag still flips but no result is set.
                context.activity?.setResult(Activity.RESULT_OK, context.resultIntent)
                return true
            }
            // Only allows enabling when the device has a secure lock screen.
            else -> {
                // Only a Boolean true is checked. Turning off, or any other value, is accepted
                // without a check.
                if (newValue == true) {
                    val systemService = context.context?.getSystemService("keyguard")
                    // A missing or unexpected service counts as not secure and leads to the
                    // dialog.
                    val keyguardManager: KeyguardManager? = if (systemService is KeyguardManager) systemService else null
                    // isDeviceSecure is true when the lock screen has a PIN, pattern or password.
                    if (keyguardManager?.isDeviceSecure == true) return true
                    AlertDialog.Builder(context.context)
                        .setTitle(context.getString(R.string.device_settings_auth_not_secure))
                        .setMessage(context.getString(R.string.device_settings_auth_go_to_settings))
                        .setPositiveButton(context.getString(R.string.settings), OpenSettingsAction(context, 1))
                        .setNegativeButton(
                            context.getString(R.string.cancel),
                            DismissAction(0),
                        )
                        .create()
                        .show()
                    // Returning false leaves the preference off. The dialog's positive button
                    // opens the settings through OpenSettingsAction kind 1.
                    return false
                }
                return true
            }
        }
    }

    override fun onPreferenceClick(preference: Preference): Boolean {
        val context = fragment
        when (kind) {
            // Opens the advanced settings screen.
            2 -> {
                val advancedFragment = AdvancedSettingsFragment()
                // The new screen gets the same user id, which it needs for the backend host and
                // the cookie transfer.
                advancedFragment.setUserId(context.userIdLazy.value)
                val activity = context.activity
                // Outside a SyredorPreferenceActivity nothing opens, but the click is still
                // reported as handled.
                val preferenceActivity = if (activity is SyredorPreferenceActivity) activity else null
                if (preferenceActivity != null) {
                    val fragmentManager = preferenceActivity.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    // Adding to the back stack lets Back return to the device settings.
                    fragmentTransaction.addToBackStack("")
                    fragmentTransaction.replace(R.id.settings_container, advancedFragment)
                    fragmentTransaction.commit()
                }
                return true
            }
            // Shows the push token, the last notification and the push status.
            else -> {
                val alertDialog = AlertDialog.Builder(context.context)
                    .setTitle(context.getString(R.string.device_settings_firebase_cloud_message_alert_title))
                val viewModel = context.viewModel
                val pushRepository = viewModel.pushRepository
                val backendTokens = pushRepository.preferences.tokenDebugInfo
                // An empty token string is replaced by a "no tokens" message, so the section is
                // never blank.
                val backendDisplay = if (backendTokens.isEmpty()) {
                    SyredorApplication.instance!!.getString(R.string.no_tokens_registered)
                } else {
                    backendTokens
                }
                // Reads the last push info from the session of the view model's user.
                val gpsNotifications = pushRepository
                    .preferences
                    .getSession(viewModel.userId)
                    .accountSession
                    .lastPushInfo
                val displayNotifications = if (gpsNotifications.isEmpty()) {
                    SyredorApplication.instance!!.getString(R.string.no_notifications_received)
                } else {
                    gpsNotifications
                }
                val resId = pushRepository.getPlayServicesStatus().messageRes
                // Shows three sections separated by blank lines: tokens, last notification, then
                // the Play Services status text.
                alertDialog
                    .setMessage(
                        "${backendDisplay}\n\n${displayNotifications}\n\n${SyredorApplication.instance!!.getString(resId)}",
                    )
                    .setPositiveButton(android.R.string.ok, DismissAction(1))
                    .show()
                return true
            }
        }
    }

    /**
     * Kind 1: the background device-name lookup has finished. The lookup itself keeps the name in
     * the library's cache, where the next getDeviceInfo of the version summary reads it.
     */
    override fun onFinished(info: DeviceName.DeviceInfo?, error: Exception?) {}
}
