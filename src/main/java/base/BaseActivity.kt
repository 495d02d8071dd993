package base

/** The base of every screen: the app lock's activity. */
typealias BaseActivity = app.lock2.LockScreenActivity
