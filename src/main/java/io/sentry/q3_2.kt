package io.sentry

/**
 * Works on a scope (as Sentry's scope callbacks do); does nothing unless overridden.
 */
interface q3_2 {
    fun j(target: x0_2) {}
}
