package app.lock

import dagger.Lazy
import app.lock2.LockScreenActivity
import kotlinx.coroutines.CompletableDeferred
import kotlin.coroutines.CoroutineContext

/**
 * pendingResult is completed by the kind 0 prompt path when the key has been invalidated.
 */
class BiometricController(val biometricPromptUseCase: Lazy<BiometricAuthManager>) {
    var pendingResult: CompletableDeferred<BiometricResult>? = null

    /** The prompt manager, under the name the settings use. */
    val authManager get() = biometricPromptUseCase

    /**
     * Shows the enrolment prompt (kind 0: creates the key "UAK", biometrics only) and hands its
     * result to pendingResult.
     */
    suspend fun authenticate(context: CoroutineContext, activity: LockScreenActivity, copy: PromptText) {
        val params = BiometricPromptParams(activity, copy, true, BiometricPromptFactory(this, 0))
        val result = biometricPromptUseCase.get().authenticate(context, params).await()
        pendingResult?.complete(result)
    }
}
