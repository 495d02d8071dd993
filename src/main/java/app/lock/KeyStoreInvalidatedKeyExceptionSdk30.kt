package app.lock

import java.security.KeyStoreException

/**
 * Cause of a KeyStoreException when the unlock key was invalidated (API 30+).
 */
open class KeyStoreInvalidatedKeyExceptionSdk30(message: String? = null) : Exception(message) {
    class BiometryLockoutExceptionSdk30(message: String? = null) : KeyStoreException(message)

    class BiometricsChangedException(message: String? = null) : KeyStoreException(message)
}
