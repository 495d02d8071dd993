/*
 * Drives unlocking of the locked app: unlock picks a path from the lock state, the device's secure
 * lock screen and the API level. It then either settles at once, launches the device-credential
 * screen below API 30, or runs unlockRoutine on the activity's scope. unlockRoutine asks the
 * biometric manager for a status and shows a matching prompt. After a successful prompt it
 * connects to the crypto layer and maps each failure to a BiometricResult. Every outcome goes
 * through onBiometricResult, which completes the shared currentResult deferred that unlock
 * returned. Below API 30 the caller must pass the credential screen's ActivityResult to
 * onPromptResult to settle that deferred.
 */
package app.lock

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.biometric.BiometricManager.Authenticators
import app.lock2.LockScreenActivity
import app.network.AppLogger
import app.usecase.IsAppLockedUseCase
import app.usecase.UseCaseRunner
import androidx.activity.result.ActivityResult
import android.app.Activity
import androidx.biometric.BiometricPrompt
import com.syredor.app.BuildConfig
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.NoSuchPaddingException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.Extensions
import androidx.fragment.app.FragmentActivity
import dagger.Lazy

class AppUnlocker(
    private val application: SyredorApplication,
    private val isAppLockedUseCase: Lazy<IsAppLockedUseCase>,
    val biometricPromptUseCase: Lazy<BiometricAuthManager>,
) {
    /**
     * The deferred of the unlock in progress; unlock replaces it and onBiometricResult completes
     * it. Keeping it here lets repeated unlock calls made while one is active share the same
     * result.
     */
    var currentResult: CompletableDeferred<BiometricResult>? = null

    fun unlock(
        coroutineContext: CoroutineContext,
        params: UnlockAppUseCaseParams,
    ): Deferred<BiometricResult> {
        // If already unlocking return current unlock result job
        if (currentResult?.isActive == true) return currentResult!!

        // Cancel the previous unlock result
        currentResult?.cancel()

        // This is the result of the unlock and should be returned by this function
        val result = CompletableDeferred<BiometricResult>().also {
            // Stored before any early return, so the onBiometricResult calls below complete this
            // very deferred.
            currentResult = it
        }

        val activity = params.activity
        val copy = params.copy
        val requiresBiometrics = params.requiresBiometrics
        // force skips the locked check below, so the prompt flow runs even when the use case
        // reports the app as unlocked.
        val force = params.force
        val unlockAppResultLauncher = params.unlockAppResultLauncher

        // Unless forced, double-check if our app is really locked
        // If app really isn't locked, return SUCCEEDED to unlock it
        if (!force && !UseCaseRunner.execute(isAppLockedUseCase.get())) {
            AppLogger.i(Extensions.logTag(this), "App not locked")
            // The deferred is completed synchronously here, so the caller receives an already
            // finished result.
            onBiometricResult(BiometricResult.SUCCEEDED)
            return result
        }

        // The as? cast turns a missing or unexpected service into null, which takes the same path
        // as a device without a secure lock screen.
        val keyguardManager =
            activity.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager

        // If the device has no secure lock screen, return BIOMETRICS_MODIFIED
        if (keyguardManager == null || !keyguardManager.isDeviceSecure) {
            AppLogger.i(Extensions.logTag(this), "No auth data")
            // The lock can no longer be passed: the main screen turns it off at its next resume.
            application.isLocked = true
            // Reported as BIOMETRICS_MODIFIED although the check here is on the screen lock, not
            // on enrolled biometrics.
            onBiometricResult(BiometricResult.BIOMETRICS_MODIFIED)
            return result
        }

        // Fallback for older Android versions that launches keyguard activity
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // With a launcher, the credential screen's outcome completes the deferred through
            // onPromptResult; this method itself does not complete it on this path.
            if (unlockAppResultLauncher != null) {
                val keyguardManager =
                    application.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
                val intent = keyguardManager.createConfirmDeviceCredentialIntent(copy.title, "")
                AppLogger.i(Extensions.logTag(this), "sending confirmDeviceCredentialIntent $intent")
                unlockAppResultLauncher.launch(intent)
            }
            return result
        }

        // Launched without waiting, so the deferred is returned still pending and is completed
        // later from inside unlockRoutine; the routine itself runs in the caller's
        // coroutineContext.
        activity.scope.launch {
            withContext(coroutineContext) {
                unlockRoutine(activity, copy, requiresBiometrics)
            }
        }

        return result
    }

    private suspend fun unlockRoutine(
        activity: LockScreenActivity,
        copy: PromptText,
        requiresBiometrics: Boolean,
    ) {
        // requiresBiometrics is passed as forced to getStatus; the returned status alone selects
        // the branch of the when below.
        val biometricStatus: BiometricStatus = biometricPromptUseCase.get()
            .getStatus(activityContext = activity, forced = requiresBiometrics)

        // Runs only after a prompt succeeded: a successful connectToCrypto settles SUCCEEDED, and
        // each failure class is mapped to a result. On API 30+ a KeyStoreException passes the
        // cause check and then also the chain after it, and the first result reported is the one
        // the deferred keeps.
        fun handleSuccessfulAuth() {
            AppLogger.i(Extensions.logTag(this), "authentication -> Success")
            biometricPromptUseCase.get()
                .connectToCrypto()
                .onSuccess { authenticationData ->
                    onBiometricResult(BiometricResult.SUCCEEDED)
                }
                .onFailure { exception ->
                    when (exception) {
                        is BadPaddingException,
                        is CertificateException,
                        is KeyPermanentlyInvalidatedException,
                        is KeyStoreException,
                        is NoSuchAlgorithmException,
                        is NoSuchPaddingException,
                        is UnrecoverableKeyException,
                        -> {
                            // Only a KeyStoreException on API 30+ has its cause inspected; every
                            // other listed exception goes straight to the chain below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && exception is KeyStoreException) {
                                when (exception.cause) {
                                    is KeyStoreStoredKeyNotFoundException,
                                    is KeyStoreInvalidatedKeyExceptionSdk30,
                                    -> {
                                        // Removing the stored crypto object is attempted, but any
                                        // failure is swallowed, so the result below is reported
                                        // regardless.
                                        kotlin.runCatching {
                                            biometricPromptUseCase.get()
                                                .removeCryptoObject()
                                        }
                                        // An invalidated key maps to BIOMETRICS_MODIFIED and a key
                                        // that was not found maps to BIOMETRICS_REMOVED; both are
                                        // logged as errors with the exception.
                                        if (exception.cause is KeyStoreInvalidatedKeyExceptionSdk30) {
                                            reportCauseFail(
                                                label = "BiometricManager.UNLOCK_FAILED_STORED_KEY_INVALID_SDK30?",
                                                cause = exception,
                                            )
                                            onBiometricResult(BiometricResult.BIOMETRICS_MODIFIED)
                                        } else {
                                            reportCauseFail(
                                                label = "BiometricManager.UNLOCK_FAILED_STORED_KEY_NOT_FOUND?",
                                                cause = exception,
                                            )
                                            onBiometricResult(BiometricResult.BIOMETRICS_REMOVED)
                                        }
                                    }
                                    else -> reportCauseSuccess(header = "Unhandled", status = "failure cause is not expected", cause = exception)
                                }
                            }
                            // Lockout maps to BIOMETRICS_LOCKED and changed biometrics to
                            // BIOMETRICS_MODIFIED; every other listed crypto failure ends as
                            // AUTHENTICATION_FAILED.
                            if (exception is KeyStoreInvalidatedKeyExceptionSdk30.BiometryLockoutExceptionSdk30) {
                                reportCauseSuccess(header = "Biometrics", status = "locked out", cause = null)
                                onBiometricResult(BiometricResult.BIOMETRICS_LOCKED)
                            } else if (exception is KeyStoreInvalidatedKeyExceptionSdk30.BiometricsChangedException) {
                                reportCauseSuccess(
                                    header = "Biometrics changed",
                                    status = "treated as modified",
                                    cause = exception,
                                )
                                onBiometricResult(BiometricResult.BIOMETRICS_MODIFIED)
                            } else {
                                AppLogger.w("authentication -> ${exception.simpleName()}")

                                // The extra log line is written only when the exception is an
                                // AuthFailError with a non-empty message.
                                val authFailError = exception as? AuthFailError
                                if (authFailError != null && authFailError.message.isNullOrEmpty().not()) {
                                    AppLogger.w("authentication -> ${authFailError.message!!}")
                                }

                                // If a prompt info is held, it is rebuilt with the cancel text,
                                // strong biometrics only and no confirmation. It is then stored
                                // through the setPrompt overload that matches the built type; any
                                // exception while building is dropped by runCatching.
                                biometricPromptUseCase.get()
                                    .promptInfo
                                    ?.let { promptInfo ->
                                        kotlin.runCatching {
                                            val localizedCancel =
                                                createPromptInfoBuilder(copy.cancel)
                                                    .setTitle(copy.title)
                                                    .setSubtitle(copy.subTitle)
                                                    .setConfirmationRequired(false)
                                                    .setAuthenticators(
                                                        Authenticators.BIOMETRIC_STRONG,
                                                    )
                                                    .build()

                                            setPrompt(prompt = localizedCancel)
                                        }
                                    }
                                appLogger {
                                    AppLogger.logError(this, "incorrect decrypt parameters in biometric")
                                }
                                onBiometricResult(BiometricResult.AUTHENTICATION_FAILED)
                            }
                        }
                        else -> if (BuildConfig.DEBUG) {
                            // Unexpected exception types crash debug builds through error();
                            // release builds report BIOMETRIC_UNKNOWN_ERROR instead.
                            AppLogger.logError(this, "CryptoManager.connectToCrypto $exception")
                            error("Error connecting to crypto $exception")
                        } else {
                            AppLogger.logError(this, "Error connecting to crypto $exception")
                            onBiometricResult(BiometricResult.BIOMETRIC_UNKNOWN_ERROR)
                        }
                    }
                }
        }

        // All six INSECURE_ statuses settle INSECURE_DEVICE_MISSING_SCREEN_LOCK_SETTING without
        // showing a prompt; the three SECURE_ statuses show a prompt and hand a success to
        // handleSuccessfulAuth.
        when (biometricStatus) {
            BiometricStatus.INSECURE_SHOW_DEVICE_CREDENTIALS,
            BiometricStatus.INSECURE_USER -> {
                AppLogger.w("authentication -> $biometricStatus cannot authenticate using strong authentication")
                onBiometricResult(BiometricResult.INSECURE_DEVICE_MISSING_SCREEN_LOCK_SETTING)
            }
            BiometricStatus.INSECURE_BIOMETRIC_ERROR_HW_UNAVAILABLE,
            BiometricStatus.INSECURE_BIOMETRIC_ERROR_NO_HARDWARE,
            BiometricStatus.INSECURE_BIOMETRIC_ERROR_UNSUPPORTED,
            -> {
                AppLogger.w("authentication -> $biometricStatus cannot authenticate using weak authentication")
                onBiometricResult(BiometricResult.INSECURE_DEVICE_MISSING_SCREEN_LOCK_SETTING)
            }
            BiometricStatus.INSECURE_BIOMETRIC_STATUS_UNKNOWN -> {
                AppLogger.w("authentication -> $biometricStatus strong authentication status unknown")
                onBiometricResult(BiometricResult.INSECURE_DEVICE_MISSING_SCREEN_LOCK_SETTING)
            }
            // Allows strong biometrics or the device credential, shows title and subtitle, and
            // uses the neutral text for the negative button.
            BiometricStatus.SECURE_USER_APPROVED -> {
                AppLogger.w("authentication -> $biometricStatus awaiting device available to authentication approval")
                val promptInfoBuilder = createPromptInfoBuilder(copy.neutral)
                promptInfoBuilder
                    .setTitle(copy.title)
                    .setSubtitle(copy.subTitle)
                    .setAuthenticators(
                        Authenticators.BIOMETRIC_STRONG or
                            Authenticators.DEVICE_CREDENTIAL,
                    )
                    .build().also { askAllowPrompt ->
                        biometricPromptUseCase.get()
                            .showPrompt(
                                activity = activity,
                                promptInfo = askAllowPrompt,
                            )
                            .onSuccess { handleSuccessfulAuth() }
                            .onFailure { exception ->
                                when (exception) {
                                    is AuthFailError -> {
                                        // An AuthFailError from the prompt itself settles
                                        // AUTHENTICATION_FAILED; other exceptions crash debug
                                        // builds and report BIOMETRIC_UNKNOWN_ERROR in release.
                                        AppLogger.logError(this, "${exception.message}")
                                        onBiometricResult(BiometricResult.AUTHENTICATION_FAILED)
                                    }
                                    else -> {
                                        val simpleName = exception.simpleName()
                                        AppLogger.logInfo(this, "Error showing biometric dialog: $simpleName")
                                        if (BuildConfig.DEBUG) {
                                            error("BiometricManager.allowPrompt $exception")
                                        } else {
                                            onBiometricResult(BiometricResult.BIOMETRIC_UNKNOWN_ERROR)
                                        }
                                    }
                                }
                            }
                    }
            }
            // Strong biometrics only, with no device-credential fallback and no confirmation step;
            // title and subtitle stay unset.
            BiometricStatus.SECURE_BIOMETRIC_SUCCESS -> {
                val strongAuthenticationSuccess =
                    createPromptInfoBuilder(copy.neutral)
                // leave the title and subtitle blank
                strongAuthenticationSuccess
                    .setConfirmationRequired(false)
                    .setAllowedAuthenticators(
                        Authenticators.BIOMETRIC_STRONG,
                    )
                    .build()
                    .also { promptInfo ->
                        biometricPromptUseCase.get()
                            .showPrompt(activity, promptInfo)
                            .onSuccess { handleSuccessfulAuth() }
                            .onFailure { exception ->
                                when (exception) {
                                    is AuthFailError -> {
                                        AppLogger.logError(
                                            this,
                                            "BiometricManager.SECURESTRONG ${exception.message}",
                                        )
                                        onBiometricResult(BiometricResult.AUTHENTICATION_FAILED)
                                    }
                                    else -> {
                                        AppLogger.logInfo(
                                            this,
                                            "showPrompt $biometricStatus throws $exception",
                                        )
                                        if (BuildConfig.DEBUG) {
                                            error("BiometricManager.SECURE_BIOMETRIC_SUCCESS $exception")
                                        } else {
                                            onBiometricResult(BiometricResult.BIOMETRIC_UNKNOWN_ERROR)
                                        }
                                    }
                                }
                            }
                    }
            }
            // Same prompt as SECURE_USER_APPROVED, so a user with no enrolled biometrics can still
            // pass with the device credential; failure and success map to results as in that
            // branch.
            BiometricStatus.SECURE_BIOMETRIC_ERROR_NONE_ENROLLED -> {
                val promptInfoBuilder = createPromptInfoBuilder(copy.neutral)
                promptInfoBuilder
                    .setTitle(copy.title)
                    .setSubtitle(copy.subTitle)
                    .setAuthenticators(
                        Authenticators.BIOMETRIC_STRONG or
                            Authenticators.DEVICE_CREDENTIAL,
                    )
                    .build().also { promptInfo ->
                        biometricPromptUseCase.get()
                            .showPrompt(activity, promptInfo)
                            .onFailure { exception ->
                                if (exception is AuthFailError) {
                                    AppLogger.logError(
                                        this,
                                        "BiometricManager.SECURE_BIOMETRIC_ERROR_NONE_ENROLLED ${exception.message}",
                                    )
                                    onBiometricResult(BiometricResult.AUTHENTICATION_FAILED)
                                } else {
                                    AppLogger.logError(this, "Unexpected error : $exception")
                                    if (BuildConfig.DEBUG) {
                                        error("BiometricManager.SECURE_BIOMETRIC_ERROR_NONE_ENROLLED $exception")
                                    } else {
                                        onBiometricResult(BiometricResult.BIOMETRIC_UNKNOWN_ERROR)
                                    }
                                }
                            }
                            .onSuccess { handleSuccessfulAuth() }
                    }
            }
        }
    }

    /**
     * Stores a BiometricPrompt in the manager's promptInfo; the PromptInfo overload below writes
     * lastPromptInfo instead, so which field changes depends on the argument's type.
     */
    fun setPrompt(prompt: BiometricPrompt) {
        biometricPromptUseCase.get().promptInfo = prompt
    }

    /**
     * Builds a prompt bound to the given activity through the manager.
     */
    fun createPrompt(context: FragmentActivity): BiometricPrompt =
        biometricPromptUseCase.get().providePrompt(context)

    /**
     * Every unlock outcome ends here: success clears the application's lastLockedTime, and then
     * the result completes the current deferred.
     */
    fun onBiometricResult(result: BiometricResult) {
        if (result == BiometricResult.SUCCEEDED) {
            AppLogger.i(Extensions.logTag(this), "App unlocked")
            application.lastLockedTime = null
        } else {
            AppLogger.i(Extensions.logTag(this), "App still locked")
        }
        // complete succeeds once per deferred, so the first reported result wins and later calls
        // leave it unchanged; with no deferred, the result is only logged.
        currentResult?.complete(result)
    }

    /** A fresh prompt for the activity, to recover from a prompt that can no longer be used. */
    fun createRecoveryState(activity: FragmentActivity): BiometricPrompt = createPrompt(activity)

    /**
     * Puts a previously created prompt back through the BiometricPrompt overload of setPrompt.
     */
    fun restoreState(prompt: BiometricPrompt) = setPrompt(prompt)

    fun setPrompt(prompt: BiometricPrompt.PromptInfo) {
        biometricPromptUseCase.get().lastPromptInfo = prompt
    }

    /**
     * Result of the device-credential screen used below API 30.
     */
    fun onPromptResult(result: ActivityResult) {
        // RESULT_OK maps to SUCCEEDED; RESULT_CANCELED or any other code maps to CANCELLED.
        onBiometricResult(if (result.resultCode == Activity.RESULT_OK) BiometricResult.SUCCEEDED else BiometricResult.CANCELLED)
    }

    /**
     * Every prompt gets the given negative button text plus the app name string resource.
     */
    private fun createPromptInfoBuilder(negativeButtonText: String) =
        PromptInfoBuilder(negativeButtonText, application.getString(R.string.app_name))

    private fun reportCauseFail(label: String, cause: Throwable) {
        AppLogger.logError(Extensions.logTag(this), label, cause)
    }

    private fun reportCauseSuccess(header: String, status: String, cause: Throwable?) {
        // The cause is appended in parentheses only when it is non-null, e.g. "Biometrics: locked
        // out" when there is none.
        AppLogger.logInfo(Extensions.logTag(this), "$header: $status" + (cause?.let { " ($it)" } ?: ""))
    }

    private inline fun appLogger(block: () -> Unit) = block()

    /**
     * Class name without its package, e.g. KeyStoreException, used in log lines.
     */
    private fun Throwable.simpleName(): String = javaClass.simpleName
}
