package app.lock

import android.app.KeyguardManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.network.AppLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class BiometricAuthManager {
    var pendingResult: CompletableDeferred<BiometricResult>? = null
    var promptInfo: BiometricPrompt? = null
    val callback = BiometricAuthCallback(this)

    fun providePrompt(context: FragmentActivity): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(context)
        return BiometricPrompt(context, executor, callback)
    }

    /**
     * Callers that arrive while a result is still pending share it, so only one prompt is shown at
     * a time.
     */
    fun authenticate(
        context: CoroutineContext,
        params: BiometricPromptParams
    ): Deferred<BiometricResult> {
        // promptInfo must be set before calling, or this throws before any state changes.
        val prompt = promptInfo ?: throw IllegalStateException("prompt has not been setup")
        val existing = pendingResult
        if (existing != null && existing.isActive) {
            return existing
        } else {
            pendingResult?.cancel(null)
            val deferred = CompletableDeferred<BiometricResult>()
            pendingResult = deferred
            val activity = params.activity
            val promptText = params.copy
            val requiresBiometric = params.requiresBiometric
            val createPrompt = params.createPrompt
            val manager = activity.getSystemService("keyguard") as? KeyguardManager
            // Without a secure lock screen there is nothing to authenticate against, so the result
            // completes at once and no prompt is shown.
            return if (manager == null || !manager.isDeviceSecure()) {
                AppLogger.logInfo(io.sentry.config.a_2.I(this), "No auth data")
                pendingResult?.complete(BiometricResult.BIOMETRICS_MODIFIED)
                deferred
            } else {
                // The prompt is started asynchronously; the deferred is returned before the user
                // answers.
                activity.scope().launch(context) {
                    CreatePromptLambda(createPrompt, activity, promptText, requiresBiometric, prompt).invoke(this)
                }
                deferred
            }
        }
    }
}
