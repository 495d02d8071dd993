package app.webview2

import androidx.activity.OnBackPressedCallback as BackPressedCallback
import app.bridge.KeyedHandler
import app.lock2.LockScreenActivity
import com.syredor.app.ui.webview.WebViewActivity

class BackNavigationCallback : BackPressedCallback {
    val group: Int
    val receiver: Any

    /**
     * Starts enabled.
     */
    constructor(activity: LockScreenActivity, group: Int) : super(true) {
        this.group = group
        this.receiver = activity
    }

    /**
     * The lock screens' form starts disabled: the screen enables it only while its content is
     * locked, so that otherwise Back goes to the fragment back stack and then to the screen below.
     */
    constructor(onBackWhileLocked: () -> Unit) : super(false) {
        this.group = 2
        this.receiver = onBackWhileLocked
    }

    override fun handleOnBackPressed() {
        when (group) {
            0 -> {
                // Group 0 casts the stored LockScreenActivity to WebViewActivity, so it only works
                // when that activity is a WebViewActivity.
                val controller = (receiver as WebViewActivity).viewModel
                controller.jsActionSubject.onNext(KeyedHandler("FM.base.goUp();", PushConfigCallback(controller, 0)))
                return
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                (receiver as () -> Unit)()
                return
            }

            else -> {
                val activity = receiver as LockScreenActivity
                // Only lock screens other than WebViewActivity set skipNextLock before finishing.
                if (activity !is WebViewActivity) {
                    activity.skipNextLock = true
                }
                activity.finish()
                return
            }
        }
    }
}
