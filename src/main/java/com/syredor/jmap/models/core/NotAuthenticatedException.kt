/*
 * Signals an authenticated call made without authentication, embedding the credentials' string
 * form.
 */
package com.syredor.jmap.models.core

class NotAuthenticatedException(credentials: Credentials) : IllegalStateException(
    "Trying to make authenticated call, but we're not Authenticated. Credentials: $credentials"
)
