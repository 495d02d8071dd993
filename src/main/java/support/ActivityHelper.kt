package support

import android.app.Activity

/** A helper bound to the screen it is built for in onCreate. */
class ActivityHelper(val activity: Activity)
