package app.lock

import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt

/**
 * Collects a prompt's settings and builds the library's PromptInfo. The negative button is set
 * only when the device credential is not allowed, since the library refuses both together. The
 * library also requires a title: a caller that sets none gets [defaultTitle].
 */
class PromptInfoBuilder(private val negativeButtonText: String, defaultTitle: CharSequence) {
    private val builder = BiometricPrompt.PromptInfo.Builder().setTitle(defaultTitle)
    private var authenticators = Authenticators.BIOMETRIC_WEAK

    fun setTitle(title: CharSequence) = apply { builder.setTitle(title) }

    fun setSubtitle(subtitle: CharSequence?) = apply { builder.setSubtitle(subtitle) }

    fun setConfirmationRequired(required: Boolean) = apply { builder.setConfirmationRequired(required) }

    fun setAuthenticators(allowed: Int) = setAllowedAuthenticators(allowed)

    fun setAllowedAuthenticators(allowed: Int) = apply {
        authenticators = allowed
        builder.setAllowedAuthenticators(allowed)
    }

    fun build(): BiometricPrompt.PromptInfo {
        if (authenticators and Authenticators.DEVICE_CREDENTIAL == 0) {
            builder.setNegativeButtonText(negativeButtonText)
        }
        return builder.build()
    }
}
