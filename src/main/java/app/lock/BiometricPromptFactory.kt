package app.lock

import android.content.Context
import android.security.keystore.KeyPermanentlyInvalidatedException
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import app.security.BiometricKeys
import app.network.AppLogger
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey

// Kind 0 builds the prompt for a BiometricController, any other kind for an AppUnlocker.
class BiometricPromptFactory(
    private val controller: Any,
    private val kind: Int,
) : (Context, PromptText, Boolean, BiometricPrompt?) -> Unit {
    override fun invoke(
        context: Context,
        promptText: PromptText,
        requiresBiometric: Boolean,
        callback: BiometricPrompt?,
    ) {
        // Kind 0 allows biometrics only and creates the key first; failing both strengths throws
        // instead of falling back to device credential.
        if (kind == 0) {
            val prompt = callback!!
            val receiver = controller as BiometricController
            val manager = BiometricManager.from(context)
            // 15: strong biometrics, 255: weak biometrics, 32768: device credential
            var flags = 15
            if (manager.canAuthenticate(flags) != 0) {
                flags = 255
                if (manager.canAuthenticate(255) != 0) {
                    var message = "Biometrics unavailable"
                    throw UnsupportedOperationException(message.toString())
                }
            }
            val builder = BiometricPrompt.PromptInfo.Builder()
            builder.setTitle(promptText.title)
            builder.setDescription(promptText.description)
            builder.setConfirmationRequired(false)
            builder.setNegativeButtonText(promptText.negativeButton)
            builder.setAllowedAuthenticators(flags)
            // Only KeyPermanentlyInvalidatedException is caught; other key or cipher failures
            // propagate to the caller.
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                BiometricKeys.createKey()
                val alias = "UAK"
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                val key = keyStore.getKey(alias, null)
                // Mode 1 is Cipher.ENCRYPT_MODE; the key is bound to this cipher through the
                // CryptoObject.
                cipher.init(1, key as? SecretKey)
                if (flags == 255) {
                    prompt.authenticate(builder.build())
                } else {
                    prompt.authenticate(builder.build(), BiometricPrompt.CryptoObject(cipher))
                }
                return
            } catch (error: KeyPermanentlyInvalidatedException) {
                AppLogger.logError(io.sentry.config.a_2.I(receiver), "Fingerprint modified", error)
                receiver.pendingResult?.complete(BiometricResult.CANCELLED)
                return
            }
        }

        // Unlike kind 0, this path falls back to device credential (32768) when neither biometric
        // strength is available.
        val receiver = controller as AppUnlocker
        val builder = BiometricPrompt.PromptInfo.Builder()
        builder.setTitle(promptText.title)
        builder.setDescription(promptText.description)
        builder.setConfirmationRequired(false)
        val manager = BiometricManager.from(context)
        var flags = 15
        if (manager.canAuthenticate(15) != 0) {
            flags = if (manager.canAuthenticate(255) == 0) 255 else 32768
        }
        // The library rejects a negative button when device credential is allowed, and requires
        // one when it is not.
        if (requiresBiometric) {
            if (flags != 32768) {
                builder.setNegativeButtonText(promptText.negativeButton)
            }
            builder.setAllowedAuthenticators(flags)
        } else {
            builder.setAllowedAuthenticators(32768 or flags)
        }
        // Only the biometric-only path uses the key, and it expects the key under "UAK" to exist
        // already.
        if (requiresBiometric) {
            try {
                val cipher = Cipher.getInstance("AES/CBC/PKCS7Padding")
                val alias = "UAK"
                val keyStore = KeyStore.getInstance("AndroidKeyStore")
                keyStore.load(null)
                val key = keyStore.getKey(alias, null)
                cipher.init(1, key as? SecretKey)
                if (flags == 255) {
                    callback?.authenticate(builder.build())
                } else {
                    callback?.authenticate(builder.build(), BiometricPrompt.CryptoObject(cipher))
                }
                return
            } catch (error: KeyPermanentlyInvalidatedException) {
                AppLogger.logError(io.sentry.config.a_2.I(receiver), "Fingerprint modified", error)
                receiver.onBiometricResult(BiometricResult.BIOMETRICS_MODIFIED)
                return
            }
        } else {
            callback?.authenticate(builder.build())
            return
        }
    }
}
