/*
 * Wraps one hasAnyRole flag, which defaults to false when omitted.
 */
package com.syredor.jmap.api

internal data class HasAnyRole(
    val hasAnyRole: Boolean = false
)
