package lockscreen

import androidx.activity.OnBackPressedCallback

/**
 * Takes the back press and does nothing with it, so that Back cannot leave the lock screen
 * (kind 0) or the error screen (kind 1) for the content behind it.
 */
class BackPressCallback(private val kind: Int, enabled: Boolean) : OnBackPressedCallback(enabled) {
    override fun handleOnBackPressed() {
    }
}
