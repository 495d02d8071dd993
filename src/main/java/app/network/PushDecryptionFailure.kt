package app.network

import app.core.ServiceLocator

/**
 * A push whose private data could not be decrypted or parsed.
 */
object PushDecryptionFailure : ServiceLocator()
