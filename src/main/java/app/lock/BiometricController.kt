package app.lock

import javax.inject.Provider
import kotlinx.coroutines.CompletableDeferred

/**
 * pendingResult is completed by the kind 0 prompt path when the key has been invalidated.
 */
class BiometricController(val biometricPromptUseCase: Provider<BiometricAuthManager>) {
    var pendingResult: CompletableDeferred<BiometricResult>? = null
}
