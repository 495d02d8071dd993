/*
 * BackNavigationCallback's navigation form (its group 1): the constructor taking an
 * app.navigation.NavigationController, its branch of handleOnBackPressed and the comment on the
 * two forms, moved here unchanged. NavigationController (a fragment container's back stack with
 * executePendingActions, backCallback.canPop, popBackStackImmediate and backDispatcher) exists
 * nowhere and nothing creates this form (the screens' Back goes to androidx's own fragment back
 * stack), so this file stays out of the build.
 */
package app.webview2

import app.activity.BackPressedCallback
import app.navigation.NavigationController

class FoldedBackNavigationCallbackNavigation : BackPressedCallback {
    val group: Int
    val receiver: Any

    /**
     * The lock-screen form starts enabled, while the navigation form starts disabled and is always
     * group 1.
     */

    constructor(container: NavigationController) : super(false) {
        this.group = 1
        this.receiver = container
    }

    override fun handleOnBackPressed() {
        when (group) {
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
        }
    }
}
