package io.sentry.config

/**
 * The log tag of an object: its class's simple name.
 */
object a_2 {
    @JvmStatic
    fun I(obj: Any): String = obj.javaClass.simpleName
}
