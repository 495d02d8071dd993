package io.sentry.config

/** The log tag of this object: its class's simple name. */
fun Any.I(): String = javaClass.simpleName
