/*
 * Holds a role name, defaulting to the lowercase form of INBOX.
 */
package com.syredor.jmap.api

internal data class Role(
        val role: String = "INBOX".lowercase()
)
