/*
 * Turns BiometricPrompt callbacks into the manager's pendingResult. Success completes it with
 * SUCCEEDED, and the listed error codes complete it with CANCELLED. A rejected attempt is only
 * logged and leaves the wait running.
 */
package app.lock

import androidx.biometric.BiometricPrompt
import app.network.AppLogger
import util.Extensions

class BiometricAuthCallback(private val manager: BiometricAuthManager) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        AppLogger.logInfo(Extensions.logTag(this), "Error authenticating: $errorCode ($errString)")
        when (errorCode) {
            // These codes complete pendingResult as cancelled; codes in neither list fall through
            // and are only logged.
            1, 11, 12, 14 -> {
                AppLogger.logInfo(Extensions.logTag(this), "Ignoring error")
                // A null pendingResult is skipped by the safe call, and completing an already
                // finished deferred has no effect, so a late callback cannot change a delivered
                // result.
                manager.pendingResult?.complete(BiometricResult.CANCELLED)
            }
            2, 3, 4, 5, 7, 8, 9, 10, 13 -> {
                AppLogger.logInfo(Extensions.logTag(this), "Failing authentication")
                val result = BiometricResult.CANCELLED
                manager.pendingResult?.complete(result)
            }
        }
    }

    override fun onAuthenticationFailed() {
        AppLogger.logInfo(Extensions.logTag(this), "onAuthenticationFailed")
    }

    /**
     * The AuthenticationResult, including any CryptoObject, is not read; only the fact of success
     * is passed on.
     */
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        AppLogger.logInfo(Extensions.logTag(this), "onAuthenticationSucceeded")
        val result = BiometricResult.SUCCEEDED
        manager.pendingResult?.complete(result)
    }
}
