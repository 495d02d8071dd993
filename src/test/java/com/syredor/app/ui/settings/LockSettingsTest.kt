/*
 * Tests the lock section of DeviceSettingsFragment inside SyredorPreferenceActivity, and the lock
 * it turns on inside WebViewActivity. Before each test, an AndroidKeyStore provider is registered
 * if none is present, the keyguard reports a secure device, and the biometric shadow accepts
 * strong biometrics plus device credential. Tests click switches or the timeout list, then end the
 * current ShadowBiometricPrompt with success or an error and idle the main looper so the app's
 * callbacks run. Results are read from the settings object, the switches' checked and enabled
 * states, and the latest AlertDialog.
 */
package com.syredor.app.ui.settings

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.provider.Settings
import android.view.View
import androidx.biometric.BiometricManager.Authenticators
import androidx.preference.ListPreference
import androidx.preference.SwitchPreferenceCompat
import app.devicesettings.DeviceSettingsFragment
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.webview.WebViewActivity
import keystore.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import java.security.Security

/**
 * The lock settings on the device settings screen (opened as the main screen opens it), stored
 * in device_settings under the R.string.screen_lock_* keys, and the lock they turn on working on
 * the main screen. The device's keyguard and biometrics are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class LockSettingsTest {
    private val app get() = RuntimeEnvironment.getApplication() as SyredorApplication
    private val settings get() = app.component().preferenceProvider.get()
    private val keyguard get() = shadowOf(app.getSystemService(KeyguardManager::class.java))

    @Before
    fun device() {
        // Registered only when absent, so repeated tests do not add a second provider.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // A secure device by default; two tests turn it off, one before and one after the screen
        // opens.
        keyguard.setIsDeviceSecure(true)
        // Both flags are set on the shadow of the platform BiometricManager that the application's
        // system service returns.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)
        }
    }

    private fun openSettings(): DeviceSettingsFragment {
        // EXTRA_SCREEN 1 and user u1, the extras DeviceSettingsTest sees the main screen send.
        val intent = Intent(app, SyredorPreferenceActivity::class.java).putExtra("EXTRA_SCREEN", 1).putExtra("EXTRA_USER_ID", "u1")
        val screen = Robolectric.buildActivity(SyredorPreferenceActivity::class.java, intent).setup().get()
        // the screen's own unlock on resume (the lock is off: nothing is asked)
        ShadowLooper.idleMainLooper()
        // Found by container id, which is where the screen places its settings fragment.
        return screen.supportFragmentManager.findFragmentById(R.id.settings_container) as DeviceSettingsFragment
    }

    /**
     * Looks a switch up by the string resource that holds its key.
     */
    private fun DeviceSettingsFragment.switch(key: Int) = findPreference<SwitchPreferenceCompat>(getString(key))!!

    /**
     * Fails unless a prompt is showing, ends it with success or the given error code
     * (user-cancelled by default), then idles so the app's result callback runs.
     */
    private fun prompt(succeeds: Boolean, error: Int = BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED) {
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        if (succeeds) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        else ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "Cancelled")
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun lockOnBiometricsAndTimeoutAreStoredUnderTheirKeys() {
        val fragment = openSettings()
        // lock off: nothing to confirm, the lock options can be changed
        assertTrue(fragment.switch(R.string.screen_lock_authenticate).isChecked)
        val lock = fragment.switch(R.string.screen_lock_enabled)
        assertTrue(lock.isEnabled)
        // Turning the lock on needs no prompt, so isAuthRequired is set by the click itself.
        lock.performClick()
        assertTrue(settings.isAuthRequired)

        val timeout = fragment.findPreference<ListPreference>(getString(R.string.screen_lock_timeout))!!
        // Uses choose from ListEntries; the value is stored as the string "60000" under
        // auth_timeout.
        fragment.choose(timeout, "60000")
        assertEquals("60000", settings.prefs.getString("auth_timeout", null))
        // The summary shows the chosen entry's label.
        assertEquals(timeout.entry, timeout.summary)

        // requiring biometrics enrols with the unlock key first
        val biometrics = fragment.switch(R.string.screen_lock_require_biometrics)
        biometrics.performClick()
        ShadowLooper.idleMainLooper()
        // After the idle, the key alias UAK exists in AndroidKeyStoreProvider.keys even before the
        // prompt is answered.
        assertTrue(AndroidKeyStoreProvider.keys.containsKey("UAK"))
        prompt(succeeds = true)
        assertTrue(biometrics.isChecked)
        // Only after the prompt succeeds do the switch and authRequiresBiometric turn on.
        assertTrue(settings.authRequiresBiometric)

        // Turning biometrics off needs no prompt.
        biometrics.performClick()
        assertFalse(settings.authRequiresBiometric)
    }

    @Test
    fun aCancelledEnrolmentLeavesBiometricsOffAndSaysSo() {
        val biometrics = openSettings().switch(R.string.screen_lock_require_biometrics)
        biometrics.performClick()
        ShadowLooper.idleMainLooper()
        prompt(succeeds = false)
        assertFalse(biometrics.isChecked)
        assertFalse(settings.authRequiresBiometric)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The cancelled prompt leaves both the switch and the setting off, and a dialog titled
        // device_settings_biometrics_failed explains why.
        assertEquals(app.getString(R.string.device_settings_biometrics_failed), shadowOf(dialog).title.toString())

        // a prompt that ends because the hardware is unavailable fails the same way
        biometrics.performClick()
        ShadowLooper.idleMainLooper()
        prompt(succeeds = false, error = BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE)
        assertFalse(settings.authRequiresBiometric)
        // assertNotSame shows that the second failure opened a new dialog instead of leaving the
        // first one as the latest.
        assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog())
    }

    /** A device whose only biometric is weak (class 2); Robolectric's shadow answers every request alike. */
    @Implements(BiometricManager::class)
    class WeakBiometricOnly : ShadowBiometricManager() {
        /**
         * Only a request for exactly BIOMETRIC_STRONG reports nothing enrolled; any other value
         * reports success, including BIOMETRIC_STRONG or DEVICE_CREDENTIAL, because the check
         * compares for equality rather than testing bits.
         */
        @Implementation
        public override fun canAuthenticate(authenticators: Int): Int =
            if (authenticators == Authenticators.BIOMETRIC_STRONG) BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED else BiometricManager.BIOMETRIC_SUCCESS
    }

    @Test
    @Config(shadows = [WeakBiometricOnly::class])
    fun withOnlyAWeakBiometricEnrolmentStillAsks() {
        val biometrics = openSettings().switch(R.string.screen_lock_require_biometrics)
        biometrics.performClick()
        ShadowLooper.idleMainLooper()
        prompt(succeeds = true)
        // Enrolment still prompts and, on success, stores biometrics as required.
        assertTrue(settings.authRequiresBiometric)
    }

    @Test
    fun withoutAScreenLockTheLockStaysOffAndTheSecuritySettingsOpen() {
        // Set before the screen opens, so the lock switch sees an insecure device.
        keyguard.setIsDeviceSecure(false)
        val fragment = openSettings()
        fragment.switch(R.string.screen_lock_enabled).performClick()
        // The lock stays off and a dialog offers the device's security settings.
        assertFalse(settings.isAuthRequired)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        // The dialog's positive button starts ACTION_SECURITY_SETTINGS from the fragment's
        // activity.
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(fragment.requireActivity()).nextStartedActivity.action)
    }

    @Test
    fun withTheLockOnTheOptionsNeedTheUserFirst() {
        // Set before opening, so the screen asks for its own unlock before the options can be
        // used.
        settings.isAuthRequired = true
        val fragment = openSettings()
        prompt(succeeds = true) // the screen's own unlock
        val authenticate = fragment.switch(R.string.screen_lock_authenticate)
        val lock = fragment.switch(R.string.screen_lock_enabled)
        assertFalse(authenticate.isChecked)
        // Until the user re-authenticates inside the settings, authenticate reads unchecked and
        // the lock switch is disabled.
        assertFalse(lock.isEnabled)

        authenticate.performClick()
        ShadowLooper.idleMainLooper()
        prompt(succeeds = false)
        // A failed prompt leaves authenticate unchecked.
        assertFalse(authenticate.isChecked)

        authenticate.performClick()
        ShadowLooper.idleMainLooper()
        prompt(succeeds = true)
        assertTrue(authenticate.isChecked)
        // A successful prompt checks authenticate and enables the lock switch.
        assertTrue(lock.isEnabled)
    }

    @Test
    fun withoutAScreenLockTheOptionsStayLocked() {
        settings.isAuthRequired = true
        val fragment = openSettings()
        prompt(succeeds = true) // the screen's own unlock
        // The device becomes insecure only after the screen's own unlock, just before authenticate
        // is clicked.
        keyguard.setIsDeviceSecure(false)
        val authenticate = fragment.switch(R.string.screen_lock_authenticate)
        // a crash of the settings' coroutine would reach the thread's handler
        val crashes = mutableListOf<Throwable>()
        // Saved so the finally block can restore the thread's handler for the tests that follow.
        val before = Thread.currentThread().uncaughtExceptionHandler
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            authenticate.performClick()
            ShadowLooper.idleMainLooper()
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = before
        }
        // An empty list means nothing crashed on this thread during the click and the idle.
        assertEquals(emptyList<Throwable>(), crashes)
        assertFalse(authenticate.isChecked)
        // Both options stay locked: authenticate unchecked and the lock switch disabled.
        assertFalse(fragment.switch(R.string.screen_lock_enabled).isEnabled)
    }

    @Test
    fun theLockTheyTurnOnHidesTheMainScreenUntilUnlocked() {
        // The lock is on before the main screen is built, so it asks on its first resume.
        settings.isAuthRequired = true
        val main = Robolectric.buildActivity(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java)).setup()
        ShadowLooper.idleMainLooper()
        prompt(succeeds = true)
        val content = main.get().findViewById<View>(R.id.content_view)
        // Content is visible after the first successful unlock.
        assertEquals(View.VISIBLE, content.visibility)

        main.pause().resume()
        ShadowLooper.idleMainLooper()
        // A pause followed by a resume hides the content again and keeps the lock on, until the
        // next prompt succeeds.
        assertEquals(View.INVISIBLE, content.visibility)
        assertTrue(settings.isAuthRequired)
        prompt(succeeds = true)
        assertEquals(View.VISIBLE, content.visibility)
    }

    /**
     * Short form for app.getString, used to turn the R.string key resources into preference keys.
     */
    private fun getString(id: Int) = app.getString(id)
}
