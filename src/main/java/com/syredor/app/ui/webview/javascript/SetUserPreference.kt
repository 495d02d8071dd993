/*
 * Carries a key, a typed value and a user id, with hashing and printing reordered but equality
 * left to the data class.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SetUserPreference<T>(
    val value: T,
    val key: String,
    val userId: String
) {
    // Hashes and prints key first, then value, then userId.
    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        result = 31 * result + userId.hashCode()
        return result
    }

    override fun toString(): String = "SetUserPreference(key=$key, value=$value, userId=$userId)"
}
