/*
 * Pairs a mail address with an optional display name, and either part may be null.
 */
package com.syredor.jmap.models.email

data class EmailAddress(
    val email: String?,
    val name: String?
)
