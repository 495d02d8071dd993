package app.webview2

import app.activity.BackPressedCallback
import app.bridge.KeyedHandler
import app.lock2.LockScreenActivity
import app.navigation.NavigationController
import com.syredor.app.ui.webview.WebViewActivity

class BackNavigationCallback : BackPressedCallback {
    val group: Int
    val receiver: Any

    /**
     * The lock-screen form starts enabled, while the navigation form starts disabled and is always
     * group 1.
     */
    constructor(activity: LockScreenActivity, group: Int) : super(true) {
        this.group = group
        this.receiver = activity
    }

    constructor(container: NavigationController) : super(false) {
        this.group = 1
        this.receiver = container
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

            1 -> {
                val container = receiver as NavigationController
                // Pending actions are run first so canPop reflects the current back stack.
                container.executePendingActions(true)
                if (container.backCallback.canPop) {
                    container.popBackStackImmediate()
                    return
                } else {
                    // With nothing to pop, the press goes back to the dispatcher.
                    container.backDispatcher.onBackPressed()
                    return
                }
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
