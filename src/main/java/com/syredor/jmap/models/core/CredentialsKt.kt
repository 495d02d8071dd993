/*
 * Returns these credentials as Authenticated; otherwise throws NotAuthenticatedException carrying
 * them.
 */
@file:JvmName("CredentialsKt")

package com.syredor.jmap.models.core

fun Credentials.authenticatedOrException(): Credentials.Authenticated {
    if (this is Credentials.Authenticated) return this
    throw NotAuthenticatedException(this)
}
