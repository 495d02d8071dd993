package io.sentry.android.core.internal.gestures

/** The app's name for its Rx adapter around a function (a consumer, or an error filter). */
typealias c_2 = rx.ConsumerAdapter
