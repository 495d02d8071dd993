/*
 * Bundles what BiometricAuthManager.authenticate reads: the activity, the prompt text, the
 * biometric requirement, and the builder it launches with the stored prompt.
 */
package app.lock

import androidx.biometric.BiometricPrompt
import app.lock2.LockScreenActivity

data class BiometricPromptParams(
    val activity: LockScreenActivity,
    val copy: PromptText,
    val requiresBiometric: Boolean,
    val createPrompt: (
        activity: LockScreenActivity,
        prompt: PromptText,
        requiresBiometric: Boolean,
        promptInfo: BiometricPrompt
    ) -> Unit,
) {
    /**
     * Reports the class as BiometricPromptUseCaseParams, printing the builder through its own
     * toString.
     */
    override fun toString(): String =
        "BiometricPromptUseCaseParams(activity=$activity, copy=$copy, requiresBiometric=$requiresBiometric, createPrompt=$createPrompt)"
}
