package lockscreen

import android.view.View
import app.lock.BiometricResult
import app.lock.PromptText
import app.lock.UnlockAppUseCaseParams
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.app.ui.AuthenticateActivity
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.launch

/**
 * The buttons of AuthenticateActivity. Kind 0, "try again": closes the screen, so the screen
 * below asks again when it resumes. Kind 1, "use password": asks at once, allowing the device
 * credential; success closes the screen, any other result is shown, but a lock that can no longer
 * be passed (no secure screen lock) closes the screen too.
 */
class ButtonClickListener(private val activity: AuthenticateActivity, private val kind: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (kind == 0) {
            activity.finishSkippingLock()
            return
        }
        activity.scope.launch {
            val params = UnlockAppUseCaseParams(
                activity,
                PromptText(activity.getString(R.string.authenticate_prompt_description), negativeButton = activity.getString(R.string.cancel)),
                requiresBiometrics = false,
                force = true,
                unlockAppResultLauncher = activity.unlockAppResultLauncher,
            )
            val result = activity.unlockAppUseCase.get().unlock(EmptyCoroutineContext, params).await()
            // A lock that can no longer be passed goes back to the main screen, which turns it off.
            if (SyredorApplication.instance!!.isLocked) activity.finishSkippingLock() else activity.showState(result)
        }
    }
}
