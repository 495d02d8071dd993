package io.sentry.config

/**
 * The log tag of an object (see [a_2.I]).
 */
object ConfigLoader {
    @JvmStatic
    fun tagOf(obj: Any): String = a_2.I(obj)
}
