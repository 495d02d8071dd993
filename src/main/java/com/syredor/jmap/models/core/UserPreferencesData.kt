/*
 * Holds a single display name string as an immutable value.
 */
package com.syredor.jmap.models.core

data class UserPreferencesData(
    val displayName: String
)
