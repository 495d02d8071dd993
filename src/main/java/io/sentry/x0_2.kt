package io.sentry

/**
 * A scope that takes a string value.
 */
interface x0_2 {
    fun x(value: String?)
}
