/*
 * Holds the activity and prompt text; toString names it EnrollBiometricUseCaseParams.
 */
package app.lock

import app.lock2.LockScreenActivity

data class EnrollBiometricParams(
    val activity: LockScreenActivity,
    val copy: PromptText,
) {
    override fun toString(): String = "EnrollBiometricUseCaseParams(activity=$activity, copy=$copy)"
}
