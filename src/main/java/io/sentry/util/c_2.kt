package io.sentry.util

/**
 * Computes a value on request (as Sentry's lazy evaluators do).
 */
interface c_2 {
    fun c(): Any?
}
