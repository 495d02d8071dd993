/*
 * Starts WebViewActivity from the launcher intent on a device that reports a secure screen lock
 * and a strong biometric. It checks when the content view is hidden, when the biometric prompt
 * shows and when AuthenticateActivity is started with a reason. Each test writes the lock settings
 * into the "device_settings" preferences before open(), models leaving the app with pause() and
 * resume(), and settles the current prompt through ShadowBiometricPrompt. The main looper is idled
 * after each such step, so posted work has run before anything is asserted.
 */
package app.lock

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.view.View
import android.widget.TextView
import androidx.biometric.BiometricManager.Authenticators
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.AuthenticateActivity
import com.syredor.app.ui.webview.WebViewActivity
import keystore.AndroidKeyStoreProvider
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import app.di.lockGraph
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper

/**
 * The app lock on the main screen, started as the launcher starts it. The device
 * has a screen lock and a strong biometric (Robolectric's keyguard and biometric shadows); the key
 * store is the stand-in in stubs/android.
 */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app get() = RuntimeEnvironment.getApplication() as SyredorApplication

    @Before
    fun device() {
        // Security providers are process-wide and outlive a single test, so one is added only when
        // no provider named AndroidKeyStore is registered yet.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreProvider())
        // A secure keyguard is the baseline; the biometrics-changed test turns it off after this
        // has run.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            // Both a strong biometric and the device credential are reported as available.
            setAuthenticatorType(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)
        }
    }

    /** What the lock settings store: lock on or off, and lock at once after leaving the app. */
    private fun lock(enabled: Boolean, timeout: String = "0") {
        // commit() writes at once, so the values are in place before open() builds the activity.
        app.getSharedPreferences("device_settings", Context.MODE_PRIVATE).edit()
            .putBoolean("screen_lock_enabled", enabled).putString("auth_timeout", timeout).commit()
    }

    /**
     * setup() takes the activity through create, start and resume; idling the looper then lets the
     * launch prompt appear.
     */
    private fun open(): ActivityController<WebViewActivity> =
        Robolectric.buildActivity(WebViewActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName))
            .setup().also { ShadowLooper.idleMainLooper() }

    private fun ActivityController<WebViewActivity>.contentVisible() = get().findViewById<View>(R.id.content_view).visibility == View.VISIBLE

    /**
     * No time passes between pause and resume, so a timeout of "0" has run out on return while a
     * nonzero one has not.
     */
    private fun leaveAndReturn(screen: ActivityController<WebViewActivity>) {
        screen.pause()
        screen.resume()
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun leavingPastTheTimeoutHidesTheContentUntilUnlocked() {
        lock(true)
        val screen = open()
        // The prompt shown at launch has to be passed before the content shows at all.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertEquals(true, screen.contentVisible())

        leaveAndReturn(screen)
        assertEquals(false, screen.contentVisible())
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertEquals(true, screen.contentVisible())
        // After a successful unlock no lock time is left set.
        assertNull(app.lastLockedTime)
    }

    @Test
    fun withBiometricsRequiredTheStrongPromptShowsAndUnlocks() {
        lock(true)
        app.getSharedPreferences("device_settings", Context.MODE_PRIVATE).edit().putBoolean("screen_lock_require_biometrics", true).commit()
        val screen = open()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()

        leaveAndReturn(screen)
        assertEquals(false, screen.contentVisible())
        // With biometrics required, the prompt is titled with the app name.
        assertEquals(app.getString(R.string.app_name), ShadowBiometricPrompt.getCurrentPrompt()!!.title)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertEquals(true, screen.contentVisible())
    }

    @Test
    fun aCancelledPromptKeepsTheContentHiddenAndTellsWhy() {
        lock(true)
        val screen = open()
        leaveAndReturn(screen)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        ShadowLooper.idleMainLooper()

        assertEquals(false, screen.contentVisible())
        // Robolectric records the started activity rather than launching it, so the test builds
        // AuthenticateActivity from that intent to inspect its views.
        val started = shadowOf(screen.get()).nextStartedActivity
        assertEquals(AuthenticateActivity::class.java.name, started.component?.className)
        assertEquals("AUTHENTICATION_FAILED", started.getStringExtra("extra_reason"))
        val why = Robolectric.buildActivity(AuthenticateActivity::class.java, started).setup().get()
        assertEquals(app.getString(R.string.authenticate_page_title), why.findViewById<TextView>(R.id.authenticate_title).text.toString())
        // For a failed authentication the try-again button is offered.
        assertEquals(View.VISIBLE, why.findViewById<View>(R.id.authenticate_try_again).visibility)
    }

    @Test
    fun withTheLockOffNothingIsAsked() {
        lock(false)
        val screen = open()
        leaveAndReturn(screen)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertEquals(true, screen.contentVisible())
        assertNull(shadowOf(screen.get()).nextStartedActivity)
    }

    @Test
    fun returningWithinTheTimeoutAsksNothing() {
        // The immediate return stays within this timeout, so neither a prompt nor a reason screen
        // appears.
        lock(true, timeout = "60000")
        val screen = open()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()

        leaveAndReturn(screen)
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        assertNull(shadowOf(screen.get()).nextStartedActivity)
    }

    @Test
    fun withoutASecureScreenLockTheBiometricsChangedPageShows() {
        lock(true)
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(false)
        val screen = open()

        val started = shadowOf(screen.get()).nextStartedActivity
        assertEquals("BIOMETRICS_MODIFIED", started.getStringExtra("extra_reason"))
        val why = Robolectric.buildActivity(AuthenticateActivity::class.java, started).setup().get()
        assertEquals(app.getString(R.string.authenticate_page_title_biometrics_changed), why.findViewById<TextView>(R.id.authenticate_title).text.toString())
        // Here try again is hidden, and the app stays locked until "use password" is pressed.
        assertEquals(View.GONE, why.findViewById<View>(R.id.authenticate_try_again).visibility)
        assertTrue(app.isLocked)

        // "Use password" can't pass the lock either: back on the main screen the lock is turned
        // off, the user is told, the page's sessions are cleared and the content shows.
        why.findViewById<View>(R.id.authenticate_use_password_biometric_changed).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(why.isFinishing)
        // The main screen is paused and resumed so that it acts on the choice made on the reason
        // screen.
        screen.pause().resume()
        ShadowLooper.idleMainLooper()
        assertFalse(app.isLocked)
        assertFalse(app.getSharedPreferences("device_settings", Context.MODE_PRIVATE).getBoolean("screen_lock_enabled", true))
        assertEquals(app.getString(R.string.screen_lock_disabled), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        val webView = screen.get().webView!!
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("localStorage.removeItem('sessions')"))
        assertEquals(true, screen.contentVisible())
        // the page loads again (to its sign-in) and shows
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // The shadow WebView doesn't finish loading on its own, so onPageFinished is called by
        // hand; after it the web view is visible.
        screen.get().webViewClient.onPageFinished(webView, webView.url)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun requiringBiometricsEnrolsWithTheUnlockKey() {
        lock(false)
        val screen = open().get()
        val enrol = app.component().lockGraph.enrollBiometricUseCase.get()
        // A fresh deferred is set first so that authenticate has somewhere to put its result. The
        // prompt is built for this screen before authenticate runs in the screen's scope.
        enrol.pendingResult = CompletableDeferred()
        enrol.biometricPromptUseCase.get().prompt = enrol.biometricPromptUseCase.get().createPrompt(screen)
        screen.scope.launch { enrol.authenticate(EmptyCoroutineContext, screen, PromptText("Continue", negativeButtonText = "Cancel")) }
        ShadowLooper.idleMainLooper()

        // The key is in the key store before the prompt is settled, and the deferred completes
        // with SUCCEEDED once it is.
        assertTrue(AndroidKeyStoreProvider.keys.containsKey("UAK"))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertEquals(BiometricResult.SUCCEEDED, enrol.pendingResult!!.getCompleted())
    }

    @Test
    fun usePasswordUnlocksFromTheReasonScreenAndTryAgainAsksOnTheScreenBelow() {
        lock(true)
        val screen = open()
        leaveAndReturn(screen)
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled")
        ShadowLooper.idleMainLooper()
        val reason = Robolectric.buildActivity(AuthenticateActivity::class.java, shadowOf(screen.get()).nextStartedActivity).setup()

        // Try again finishes the reason screen, so the prompt can be asked on the screen below it.
        reason.get().findViewById<View>(R.id.authenticate_try_again).performClick()
        assertTrue(reason.get().isFinishing)

        // A second reason screen is built directly with the reason "CANCELLED" to test its "use
        // password" button, which raises a prompt. Passing that prompt finishes the screen and
        // clears the lock time.
        val again = Robolectric.buildActivity(AuthenticateActivity::class.java, Intent(app, AuthenticateActivity::class.java).putExtra("extra_reason", "CANCELLED")).setup()
        again.get().findViewById<View>(R.id.authenticate_use_password).performClick()
        ShadowLooper.idleMainLooper()
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        ShadowLooper.idleMainLooper()
        assertTrue(again.get().isFinishing)
        assertNull(app.lastLockedTime)
    }
}
