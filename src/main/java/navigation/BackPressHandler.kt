package navigation

import android.app.Activity

/**
 * The main screen's back-press handler; it is built with the screen in onCreate. Back presses
 * themselves go through the screen's BackNavigationCallback.
 */
class BackPressHandler(val activity: Activity)
