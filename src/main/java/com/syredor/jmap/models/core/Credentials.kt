/*
 * Models whether a session has a full set of login values. The factory returns the singleton
 * NotAuthenticated whenever any one of them is missing or blank.
 */
package com.syredor.jmap.models.core

sealed class Credentials {
    companion object {
        // Authenticated only when every value is present and not blank.
        fun createCredentials(
            accountId: AccountId? = null,
            uParam: UserId? = null,
            cookies: String? = null,
            sessionToken: String? = null
        ): Credentials {
            if (accountId?.rawValue.isNullOrBlank() || uParam?.rawValue.isNullOrBlank() || cookies.isNullOrBlank() || sessionToken.isNullOrBlank()) {
                return NotAuthenticated
            }
            // The !! cannot fail here: a null accountId or uParam makes isNullOrBlank true above,
            // and smart casts make the two strings non-null.
            return Authenticated(accountId!!, uParam!!, cookies, sessionToken)
        }
    }

    object NotAuthenticated : Credentials()

    data class Authenticated(
        val accountId: AccountId,
        val uParam: UserId,
        val cookies: String,
        val sessionToken: String
    ) : Credentials()
}
