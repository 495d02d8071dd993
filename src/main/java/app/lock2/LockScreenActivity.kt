/*
 * Base screen that keeps its subclasses behind an app lock tied to the activity lifecycle.
 * onCreate injects dependencies, registers a network callback and a back callback, and builds the
 * biometric prompt. onPause hides content and runs the lock use case. onResume calls authenticate,
 * which runs the unlocker in a main-scope coroutine and then either shows content or opens
 * AuthenticateActivity. The unlocking, startingAuthentication and skipNextLock flags carry state
 * between these callbacks, so a pause caused by the unlock flow does not relock the app or hide
 * the screen.
 */
package app.lock2

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.view.ViewCompat
import app.di.PreferenceReader
import app.di.inject
import app.lock.AppUnlocker
import app.lock.BiometricResult
import app.disposable.Disposable
import app.lock.LockAppUseCase
import app.lock.LockedStateCheck
import app.lock.PromptText
import app.lock.UnlockAppUseCaseParams
import app.network.AppLogger
import app.settings.AppSettings
import app.usecase.UseCaseRunner
import app.webview2.BackNavigationCallback
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.AuthenticateActivity
import com.syredor.app.ui.webview.WebViewActivity
import javax.inject.Inject
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import theme.ThemeUtils
import util.Extensions

abstract class LockScreenActivity : AppCompatActivity() {
    @Inject lateinit var preferenceStore: dagger.Lazy<AppSettings>

    // Network
    @Inject lateinit var connectivityManager: dagger.Lazy<ConnectivityManager>

    // Security fields
    @Inject lateinit var appLockSettings: dagger.Lazy<AppSettings>
    @Inject lateinit var lockAppUseCase: dagger.Lazy<LockAppUseCase>
    @Inject internal lateinit var unlockAppUseCase: dagger.Lazy<AppUnlocker>
    @Inject lateinit var screenLockSettings: dagger.Lazy<AppSettings>
    @Inject lateinit var isAppLockedAppUseCase: dagger.Lazy<LockedStateCheck>

    // The same injected fields under the names the main screen's own injection sets them by.
    var lockManagerLazy by ::lockAppUseCase
    var sessionManagerLazy by ::appLockSettings
    var biometricManagerLazy by ::unlockAppUseCase
    var notificationManagerLazy by ::connectivityManager
    var analyticsLazy by ::screenLockSettings

    /** The settings, under the name the settings screen uses. */
    val appSettingsProvider: dagger.Lazy<AppSettings> get() = preferenceStore

    /**
     * The scope is created on first use and cancelled in onDestroy, after which nothing launched
     * on it keeps running.
     */
    val scope: CoroutineScope by lazy { MainScope() }
    private val disposables = Disposable()

    /**
     * True from the start of the unlock coroutine until its result arrives; onResume skips a
     * second authentication and onPause skips locking while it is set.
     */
    private var unlocking = false
    /**
     * Set just before AuthenticateActivity is started, so the onPause that follows leaves content
     * visible; that onPause resets it.
     */
    private var startingAuthentication = false
    private var networkAvailable = false
    /**
     * A one-shot flag: the next onPause reads it to skip locking, then clears it.
     */
    var skipNextLock = false

    private lateinit var bioPrompt: BiometricPrompt
    private var lockedBackCallback: BackNavigationCallback? = null
    /**
     * Only assigned on SDK R and below; otherwise it stays null and is passed unchanged into the
     * unlock params.
     */
    var unlockAppResultLauncher: ActivityResultLauncher<Intent>? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs first, because every later step here, including the theme call before
        // super.onCreate, reads injected fields.
        PreferenceReader
            .from(this)
            .component()
            .inject(this)

        // Result launchers must be registered while the activity is being created, so this cannot
        // move to a later callback.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            unlockAppResultLauncher = this.registerForActivityResult(
                ActivityResultContracts.StartActivityForResult(),
                unlockAppUseCase.get()::onPromptResult,
            )
        }

        // Network
        networkAvailable = connectivityManager.get().getNetworkCapabilities(connectivityManager.get().activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
        connectivityManager.get().registerNetworkCallback(NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), networkCallback)

        ThemeUtils.applyDarkMode(this, preferenceStore.get(), null)

        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        // While the screen is locked, back closes this activity and the ones below it in the task
        // instead of revealing content.
        onBackPressedDispatcher.addCallback(
            this,
            BackNavigationCallback {
                finishAffinity()
            }.also { lockedBackCallback = it },
        )
        // One prompt is built per activity and handed to the unlocker; authenticate hands it over
        // again before each unlock.
        bioPrompt = unlockAppUseCase.get().createPrompt(this)
        unlockAppUseCase.get().setPrompt(bioPrompt)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        scope.cancel()
        // Pairs with the registration in onCreate.
        connectivityManager.get().unregisterNetworkCallback(networkCallback)
        // Clears the prompt info and cancels any pending results, so that no unlock result is
        // still pending once the activity is gone.
        val authManager = unlockAppUseCase.get().biometricPromptUseCase.get()
        authManager.promptInfo = null
        authManager.pendingResult?.cancel()
        unlockAppUseCase.get().currentResult?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Content is hidden whenever authentication is required, unless this pause comes from
        // opening AuthenticateActivity.
        if (!startingAuthentication && preferenceStore.get().isAuthRequired) {
            hideScreenContent()
        }
        @Suppress("AssignedValueIsNeverRead")
        startingAuthentication = false
        // For example, finishSkippingLock sets skipNextLock and then finish pauses the screen, so
        // that pause does not lock the app.
        if (!unlocking && !skipNextLock) {
            UseCaseRunner.execute(lockAppUseCase.get())
        }
        skipNextLock = false
    }

    override fun onResume() {
        super.onResume()
        // When the application asks for activities to finish, every screen except WebViewActivity
        // closes here before any unlock is attempted.
        if (SyredorApplication.instance!!.shouldFinishActivities && this !is WebViewActivity) {
            finish()
            return
        }
        AppLogger.logInfo(Extensions.logTag(this), "onResume(): unlocking=$unlocking")
        if (unlocking) {
            return
        }
        // AuthenticateActivity shows its own content directly, because it is the screen that runs
        // the fallback authentication.
        if (this !is AuthenticateActivity) {
            AppLogger.logInfo(Extensions.logTag(this), "Authenticating")
            authenticate()
        } else {
            AppLogger.logInfo(Extensions.logTag(this), "Showing content")
            showScreenContent()
        }
    }

    /**
     * Enables the back callback first, so back is intercepted for as long as content stays hidden.
     */
    open fun hideScreenContent() {
        AppLogger.logInfo(Extensions.logTag(this), "Screen lock: Hiding screen content")
        lockedBackCallback?.isEnabled = true
        hideContent()
        onLocked()
    }

    /** Called when the app locks, after hideContent (the main screen's name for it). */
    open fun onLocked() {
    }

    /** What a screen hides while the app is locked. */
    open fun hideContent() {
    }

    fun finishSkippingLock() {
        // WebViewActivity does not set skipNextLock, so finishing it still locks the app in
        // onPause.
        if (this !is WebViewActivity) skipNextLock = true
        finish()
    }

    /**
     * Disables the back callback, so normal back navigation works again once content is visible.
     */
    open fun showScreenContent() {
        AppLogger.logInfo(Extensions.logTag(this), "Screen lock: Showing screen content")
        lockedBackCallback?.isEnabled = false
        showContent()
        onUnlocked()
    }

    /** Called when the app unlocks, after showContent (the main screen's name for it). */
    open fun onUnlocked() {
    }

    /** What a screen shows again once the app is unlocked. */
    open fun showContent() {
    }

    private fun authenticate() {
        AppLogger.logInfo(Extensions.logTag(this), "authenticate()")
        // Hands over the current prompt again, because the retry path below can replace it on the
        // unlocker.
        unlockAppUseCase.get().setPrompt(bioPrompt)
        scope.launch {
            AppLogger.logInfo(Extensions.logTag(this), "authenticate launch")
            unlocking = true
            val unlocker = unlockAppUseCase.get()
            val params = UnlockAppUseCaseParams(
                activity = this@LockScreenActivity,
                copy = PromptText(
                    description = getString(R.string.authenticate_prompt_description),
                    negativeButtonText = getString(R.string.cancel),
                ),
                requiresBiometrics = preferenceStore.get().authRequiresBiometric,
                force = false,
                unlockAppResultLauncher = unlockAppResultLauncher,
            )
            // Only one retry happens; if the second unlock also throws, the exception leaves the
            // coroutine and unlocking is not reset.
            val result: BiometricResult = try {
                unlocker.unlock(EmptyCoroutineContext, params).await()
            } catch (e: IllegalStateException) {
                // The prompt could not be used; recreate it and try once more
                unlocker.setPrompt(unlocker.createPrompt(this@LockScreenActivity))
                unlocker.unlock(EmptyCoroutineContext, params).await()
            }
            AppLogger.logInfo(Extensions.logTag(this), "Unlocked=$result")
            unlocking = false
            finishUnlock(result)
        }
    }

    private fun CoroutineScope.finishUnlock(result: BiometricResult) {
        @Suppress("AssignedValueIsNeverRead")
        if (result != BiometricResult.SUCCEEDED) {
            AppLogger.logInfo(Extensions.logTag(this), "Starting authentication activity")
            val intent = Intent(this@LockScreenActivity, AuthenticateActivity::class.java)
            intent.putExtra("extra_reason", result.toString())
            startingAuthentication = true
            IntentUtils.startActivity(this@LockScreenActivity, intent)
        } else {
            AppLogger.logInfo(Extensions.logTag(this), "Showing content")
            showScreenContent()
        }
    }

    /**
     * Initialised when the activity is constructed, so onCreate can register it even though it is
     * declared further down.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            networkAvailable = true
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // After a loss, the flag is true only when the active network reports internet and the
            // lost network's capabilities are known and lack internet; in every other case it
            // becomes false.
            networkAvailable = connectivityManager.get().getNetworkCapabilities(connectivityManager.get().activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)?.and(
                connectivityManager.get().getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == false,
            ) ?: false
        }
    }

    /** Registers for an activity result with the callback first, as the screens call it. */
    fun <I, O> registerActivityResult(callback: ActivityResultCallback<O>, contract: ActivityResultContract<I, O>): ActivityResultLauncher<I> =
        registerForActivityResult(contract, callback)

    /** The scope of this screen's coroutines. */
    fun activityScope(): CoroutineScope = scope

    companion object {
        /**
         * Sets a window insets listener on [activity.findViewById(R.id.content_view)].
         */
        fun applyInsets(activity: LockScreenActivity) {
            // The listener returns the insets unchanged, so content_view neither consumes them nor
            // adds padding.
            ViewCompat.setOnApplyWindowInsetsListener(activity.findViewById<View>(R.id.content_view)) { view, insets ->
                insets
            }
        }
    }
}
