/*
 * Owns the stored BiometricPrompt and the pending deferred that its single callback completes. A
 * caller must set the prompt through prompt or promptInfo before authenticate; createPrompt and
 * providePrompt only build one. authenticate checks the keyguard, launches the supplied builder on
 * the activity's scope and returns the deferred. showPrompt instead shows a given PromptInfo and
 * suspends for the result. getStatus probes capability, while connectToCrypto and
 * removeCryptoObject manage the keystore entry under BiometricKeys.ALIAS.
 */
package app.lock

import android.app.KeyguardManager
import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import app.lock2.LockScreenActivity
import app.security.BiometricKeys
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.network.AppLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import util.Extensions

class BiometricAuthManager {
    /**
     * Completed by BiometricAuthCallback. A new attempt replaces it with a fresh deferred, unless
     * authenticate finds it still active.
     */
    var pendingResult: CompletableDeferred<BiometricResult>? = null
    /**
     * Must be set before authenticate, which throws otherwise; showPrompt builds and stores one
     * when it is null.
     */
    var promptInfo: BiometricPrompt? = null
    var lastPromptInfo: BiometricPrompt.PromptInfo? = null

    /** The stored prompt, under the name the settings use. */
    var prompt: BiometricPrompt?
        get() = promptInfo
        set(value) { promptInfo = value }

    fun createPrompt(context: FragmentActivity): BiometricPrompt = providePrompt(context)
    /**
     * One callback instance serves every prompt built here, so all of them report into the same
     * pendingResult.
     */
    val callback = BiometricAuthCallback(this)

    fun providePrompt(context: FragmentActivity): BiometricPrompt {
        // The main executor makes the callback run on the main thread.
        val executor = ContextCompat.getMainExecutor(context)
        return BiometricPrompt(context, executor, callback)
    }

    fun authenticate(
        context: CoroutineContext,
        params: BiometricPromptParams
    ): Deferred<BiometricResult> {
        val prompt = promptInfo ?: throw IllegalStateException("prompt has not been setup")
        val existing = pendingResult
        // A still-running attempt is shared: a second caller gets the same deferred and no new
        // prompt is launched.
        if (existing != null && existing.isActive) {
            return existing
        } else {
            // A finished earlier deferred is cancelled before being replaced; cancelling a
            // completed one has no effect.
            pendingResult?.cancel(null)
            val deferred = CompletableDeferred<BiometricResult>()
            pendingResult = deferred
            val activity = params.activity
            val promptText = params.copy
            val requiresBiometric = params.requiresBiometric
            val createPrompt = params.createPrompt
            val manager = activity.getSystemService("keyguard") as? KeyguardManager
            // Without the keyguard service or a secure lock screen, no prompt is shown. The
            // deferred comes back already completed with BIOMETRICS_MODIFIED.
            return if (manager == null || !manager.isDeviceSecure()) {
                AppLogger.logInfo(Extensions.logTag(this), "No auth data")
                pendingResult?.complete(BiometricResult.BIOMETRICS_MODIFIED)
                deferred
            } else {
                // The builder runs later on the activity's scope in the given context, while the
                // method returns the uncompleted deferred at once.
                activity.scope.launch(context) {
                    CreatePromptLambda(createPrompt, activity, promptText, requiresBiometric, prompt).invoke(this)
                }
                deferred
            }
        }
    }

    /**
     * What the device can authenticate with. Forced asks for strong biometrics alone; otherwise a
     * strong biometric or the device credential will do.
     */
    fun getStatus(activityContext: Context, forced: Boolean): BiometricStatus {
        val manager = BiometricManager.from(activityContext)
        if (!forced) {
            return when (manager.canAuthenticate(Authenticators.BIOMETRIC_STRONG or Authenticators.DEVICE_CREDENTIAL)) {
                BiometricManager.BIOMETRIC_SUCCESS -> BiometricStatus.SECURE_USER_APPROVED
                else -> BiometricStatus.INSECURE_SHOW_DEVICE_CREDENTIALS
            }
        }
        // Any code not listed maps to INSECURE_USER.
        return when (manager.canAuthenticate(Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> BiometricStatus.SECURE_BIOMETRIC_SUCCESS
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> BiometricStatus.SECURE_BIOMETRIC_ERROR_NONE_ENROLLED
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE -> BiometricStatus.INSECURE_BIOMETRIC_ERROR_HW_UNAVAILABLE
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> BiometricStatus.INSECURE_BIOMETRIC_ERROR_NO_HARDWARE
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED -> BiometricStatus.INSECURE_BIOMETRIC_ERROR_UNSUPPORTED
            BiometricManager.BIOMETRIC_STATUS_UNKNOWN -> BiometricStatus.INSECURE_BIOMETRIC_STATUS_UNKNOWN
            else -> BiometricStatus.INSECURE_USER
        }
    }

    /**
     * Shows the stored prompt and waits for the callback; anything but SUCCEEDED is an AuthFailError
     * named after the result.
     */
    suspend fun showPrompt(activity: LockScreenActivity, promptInfo: BiometricPrompt.PromptInfo): Result<BiometricResult> {
        lastPromptInfo = promptInfo
        // Reuses the stored prompt, or builds one for this activity and stores it for later calls.
        val prompt = this.promptInfo ?: providePrompt(activity).also { this.promptInfo = it }
        // Cancels any earlier wait so this call owns the deferred the callback completes.
        pendingResult?.cancel(null)
        val deferred = CompletableDeferred<BiometricResult>()
        pendingResult = deferred
        prompt.authenticate(promptInfo)
        val result = deferred.await()
        // For example, a CANCELLED result gives a failure whose AuthFailError carries the text
        // CANCELLED.
        return if (result == BiometricResult.SUCCEEDED) Result.success(result) else Result.failure(AuthFailError(result.name))
    }

    /**
     * A cipher on the unlock key "UAK", created on first use.
     */
    fun connectToCrypto(): Result<BiometricPrompt.CryptoObject> = runCatching {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        // A missing entry, or one that is not a SecretKey, leads to a newly created key.
        val key = keyStore.getKey(BiometricKeys.ALIAS, null) as? SecretKey ?: BiometricKeys.createKey()
        val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
        // Errors here, such as an invalidated key, are caught by runCatching and returned as a
        // failure.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        BiometricPrompt.CryptoObject(cipher)
    }

    /**
     * Deletes the entry under BiometricKeys.ALIAS, so the next connectToCrypto finds none and
     * creates a fresh key.
     */
    fun removeCryptoObject() {
        val keyStore = KeyStore.getInstance("AndroidKeyStore")
        keyStore.load(null)
        keyStore.deleteEntry(BiometricKeys.ALIAS)
    }
}
