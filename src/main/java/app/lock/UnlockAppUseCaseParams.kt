/*
 * Bundles the inputs of one AppUnlocker.unlock call, including the launcher that only its
 * pre-API-30 path uses.
 */
package app.lock

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import app.lock2.LockScreenActivity

data class UnlockAppUseCaseParams constructor(
    val activity: LockScreenActivity,
    val copy: PromptText,
    val requiresBiometrics: Boolean,
    val force: Boolean,
    val unlockAppResultLauncher: ActivityResultLauncher<Intent>? = null, // needed for legacy Android fallback
)
