/*
 * Wraps one call of the prompt builder so BiometricAuthManager.authenticate can launch it as a
 * coroutine body. invoke ignores its scope and passes the stored arguments through unchanged.
 */
package app.lock

import androidx.biometric.BiometricPrompt
import app.lock2.LockScreenActivity
import kotlinx.coroutines.CoroutineScope

class CreatePromptLambda(
    private val createPrompt: (LockScreenActivity, PromptText, Boolean, BiometricPrompt) -> Unit,
    private val activity: LockScreenActivity,
    private val promptText: PromptText,
    private val requiresBiometric: Boolean,
    private val callback: BiometricPrompt,
) {
    fun invoke(scope: CoroutineScope) {
        createPrompt(activity, promptText, requiresBiometric, callback)
    }
}
