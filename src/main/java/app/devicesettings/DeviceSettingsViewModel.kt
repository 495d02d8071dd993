/*
 * Runs two lock flows for the device settings screen: an app unlock through the AppUnlocker from
 * unlockAppUseCase, and a biometric check through the BiometricController from
 * enrollBiometricUseCase. Each suspend function waits for its flow to finish and reduces the enum
 * result to a Boolean by ordinal. It returns that Boolean in a CompletableDeferred that is already
 * completed. enrollBiometrics reuses an active pending result stored on the controller, so an
 * overlapping call awaits the same outcome instead of launching another authenticate.
 */
package app.devicesettings

import android.app.KeyguardManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import app.account.AccountRepository
import app.inject.Factory
import app.lock.AppUnlocker
import app.lock.BiometricAuthManager
import app.lock.BiometricController
import app.lock.BiometricResult
import app.lock.PromptText
import app.lock.UnlockAppUseCaseParams
import app.lock2.LockScreenActivity
import app.network.AppLogger
import app.settings.AppSettings
import app.store.PreferenceStore
import com.syredor.app.R
import com.syredor.jmap.models.core.UserId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import kotlin.coroutines.EmptyCoroutineContext
import util.Extensions

class DeviceSettingsViewModel(
    val pushRepository: AccountRepository,
    private val preferenceStore: PreferenceStore,
    private val unlockAppUseCase: Factory,
    private val enrollBiometricUseCase: Factory,
    val userId: UserId
) : ViewModel() {

    /**
     * Suspends until the unlock finishes. The returned deferred is already complete, so a caller's
     * await returns at once.
     */
    suspend fun unlockApp(activity: LockScreenActivity): CompletableDeferred<Boolean> {
        val deferred = CompletableDeferred<Boolean>()
        val unlockResult = (unlockAppUseCase.get() as AppUnlocker).unlock(
            EmptyCoroutineContext,
            UnlockAppUseCaseParams(
                activity,
                PromptText(
                    activity.getString(R.string.authenticate_prompt_description_continue),
                    activity.getString(R.string.cancel)
                ),
                (preferenceStore.get() as AppSettings).authRequiresBiometric,
                true,
                activity.unlockAppResultLauncher
            )
        ).await()
        // Only ordinal 0 (SUCCEEDED) counts as unlocked; every other result, the no-screen-lock
        // BIOMETRICS_MODIFIED included, leaves the options locked.
        deferred.complete(
            when (unlockResult.ordinal) {
                0 -> true
                2 -> false
                else -> false
            }
        )
        return deferred
    }

    suspend fun enrollBiometrics(activity: LockScreenActivity): CompletableDeferred<Boolean> {
        val deferred = CompletableDeferred<Boolean>()
        val controller = enrollBiometricUseCase.get() as BiometricController
        val authManager = controller.authManager
        // A fresh prompt bound to this activity is stored on the auth manager before any
        // authentication is started.
        val prompt = (authManager.get() as BiometricAuthManager).createPrompt(activity)
        (authManager.get() as BiometricAuthManager).prompt = prompt

        val enrollController = enrollBiometricUseCase.get() as BiometricController
        val promptText = PromptText(
            activity.getString(R.string.authenticate_prompt_description_continue),
            activity.getString(R.string.cancel)
        )
        val coroutineContext = EmptyCoroutineContext

        // Reuse a pending enrollment, otherwise start a new one
        var pending: CompletableDeferred<BiometricResult>? = enrollController.pendingResult
        // A finished or cancelled result is cancelled and replaced. An active one is awaited as
        // is, so two overlapping calls get the same result.
        if (pending == null || !pending.isActive) {
            enrollController.pendingResult?.cancel(null)
            pending = CompletableDeferred<BiometricResult>()
            enrollController.pendingResult = pending
            val keyguardManager = activity.getSystemService("keyguard") as? KeyguardManager
            // With no KeyguardManager or no secure lock screen, the result completes immediately
            // as BIOMETRICS_MODIFIED and no authentication is launched.
            if (keyguardManager == null || !keyguardManager.isDeviceSecure) {
                AppLogger.logMessage(Extensions.logTag(enrollController), "No auth data")
                enrollController.pendingResult?.complete(BiometricResult.BIOMETRICS_MODIFIED)
            } else {
                // Launched in the activity's lifecycleScope, so it is cancelled when the activity
                // is destroyed.
                activity.lifecycleScope.launch {
                    enrollController.authenticate(coroutineContext, activity, promptText)
                }
            }
        }
        // Suspends until something completes the pending result. If it was cancelled, await throws
        // CancellationException.
        val enrollResult = pending.await()

        // Only ordinal 0 yields true; every other value, including 1 and 2, yields false.
        val ret = when (enrollResult.ordinal) {
            0 -> true
            1, 2 -> false
            else -> false
        }
        deferred.complete(ret)
        return deferred
    }
}
