package com.syredor.app.ui

/** The base of every screen: the app lock's activity. */
typealias SyredorActivity = app.lock2.LockScreenActivity
