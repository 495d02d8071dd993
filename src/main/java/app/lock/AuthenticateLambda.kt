/*
 * Runs one unlock authentication for an AppUnlocker. It gets the prompt manager from the
 * unlocker's lazy handle and builds params whose builder takes the non-zero factory branch. It
 * then waits on the manager's deferred and hands the result to onBiometricResult.
 */
package app.lock

import app.lock2.LockScreenActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

class AuthenticateLambda(
    private val manager: AppUnlocker,
    private val context: CoroutineContext,
    private val activity: LockScreenActivity,
    private val promptText: PromptText,
    private val requiresBiometric: Boolean,
) {
    /**
     * Suspends until the shared deferred completes.
     */
    suspend fun invoke(scope: CoroutineScope) {
        val useCase = manager.biometricPromptUseCase.get()
        val factory = BiometricPromptFactory(manager, 1)
        val prompt = BiometricPromptParams(activity, promptText, requiresBiometric, factory)
        val deferred = useCase.authenticate(context, prompt)
        val result = deferred.await()
        manager.onBiometricResult(result)
    }
}
