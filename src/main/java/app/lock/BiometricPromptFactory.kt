/*
 * Builds and shows a BiometricPrompt for one of two owners, chosen by kind, tying the keystore key
 * "UAK" to a cipher on most biometric paths. Kind 0 calls BiometricKeys.createKey before reading
 * the key and insists on biometrics. It reports an invalidated key as CANCELLED on the
 * controller's pendingResult. Other kinds read the existing key, may fall back to the device
 * credential, and report an invalidated key through AppUnlocker.onBiometricResult as
 * BIOMETRICS_MODIFIED. Once a prompt is shown, its outcome arrives through the prompt's own
 * callback, not through this function.
 */
package app.lock

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import app.security.BiometricKeys
import app.network.AppLogger
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import util.Extensions

// Kind 0 builds the prompt for a BiometricController, any other kind for an AppUnlocker.
class BiometricPromptFactory(
    private val controller: Any,
    private val kind: Int,
) : (Context, PromptText, Boolean, BiometricPrompt?) -> Unit {
    /**
     * The controller is cast to the owner type its kind expects, so a mismatched pair fails with
     * ClassCastException. A null prompt fails on kind 0 and shows nothing on other kinds.
     */
    override fun invoke(
        context: Context,
        promptText: PromptText,
        requiresBiometric: Boolean,
        callback: BiometricPrompt?,
    ) {
        if (kind == 0) {
            val prompt = callback!!
            val receiver = controller as BiometricController
            val manager = BiometricManager.from(context)
            // Strong is tried first, then weak. With neither, enrolment is refused with
            // UnsupportedOperationException before any prompt is shown.
            var flags = BIOMETRIC_STRONG
            if (manager.canAuthenticate(flags) != BiometricManager.BIOMETRIC_SUCCESS) {
                flags = BIOMETRIC_WEAK
                if (manager.canAuthenticate(BIOMETRIC_WEAK) != BiometricManager.BIOMETRIC_SUCCESS) {
                    throw UnsupportedOperationException("Biometrics unavailable")
                }
            }
            val builder = BiometricPrompt.PromptInfo.Builder()
            builder.setTitle(promptText.title)
            builder.setDescription(promptText.description)
            builder.setConfirmationRequired(false)
            builder.setNegativeButtonText(promptText.negativeButton)
            builder.setAllowedAuthenticators(flags)
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                BiometricKeys.createKey()
                val alias = "UAK"
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                val key = keyStore.getKey(alias, null)
                // The key is bound to this cipher through the CryptoObject.
                cipher.init(Cipher.ENCRYPT_MODE, key as? SecretKey)
                // Only a strong prompt gets the CryptoObject; a weak one is shown without the
                // cipher.
                if (flags == BIOMETRIC_WEAK) {
                    prompt.authenticate(builder.build())
                } else {
                    prompt.authenticate(builder.build(), BiometricPrompt.CryptoObject(cipher))
                }
                return
            } catch (error: KeyPermanentlyInvalidatedException) {
                AppLogger.logError(Extensions.logTag(receiver), "Fingerprint modified", error)
                receiver.pendingResult?.complete(BiometricResult.CANCELLED)
                return
            }
        }

        // Unlike kind 0, this path falls back to device credential when neither biometric
        // strength is available.
        val receiver = controller as AppUnlocker
        val builder = BiometricPrompt.PromptInfo.Builder()
        builder.setTitle(promptText.title)
        builder.setDescription(promptText.description)
        builder.setConfirmationRequired(false)
        val manager = BiometricManager.from(context)
        // For example, with strong unavailable and weak available this gives BIOMETRIC_WEAK; with
        // neither available it gives DEVICE_CREDENTIAL.
        var flags = BIOMETRIC_STRONG
        if (manager.canAuthenticate(BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            flags = if (manager.canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) BIOMETRIC_WEAK else DEVICE_CREDENTIAL
        }
        if (requiresBiometric) {
            // The negative button is left out when flags fell back to DEVICE_CREDENTIAL.
            if (flags != DEVICE_CREDENTIAL) {
                builder.setNegativeButtonText(promptText.negativeButton)
            }
            builder.setAllowedAuthenticators(flags)
        } else {
            // Without the biometric requirement, the credential is allowed alongside the best
            // biometric and no negative button is set. For example, this gives DEVICE_CREDENTIAL
            // or BIOMETRIC_WEAK when strong is missing.
            builder.setAllowedAuthenticators(DEVICE_CREDENTIAL or flags)
        }
        if (requiresBiometric) {
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val alias = "UAK"
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                val key = keyStore.getKey(alias, null)
                cipher.init(Cipher.ENCRYPT_MODE, key as? SecretKey)
                // A weak prompt is shown without the cipher; strong and credential-only prompts
                // carry the CryptoObject.
                if (flags == BIOMETRIC_WEAK) {
                    callback?.authenticate(builder.build())
                } else {
                    callback?.authenticate(builder.build(), BiometricPrompt.CryptoObject(cipher))
                }
                return
            } catch (error: KeyPermanentlyInvalidatedException) {
                AppLogger.logError(Extensions.logTag(receiver), "Fingerprint modified", error)
                receiver.onBiometricResult(BiometricResult.BIOMETRICS_MODIFIED)
                return
            }
        } else {
            // No key or cipher is touched on this path, and a null prompt means nothing is shown.
            callback?.authenticate(builder.build())
            return
        }
    }
}
