package app.lock

/**
 * Cause of a KeyStoreException when the unlock key is not in the key store.
 */
class KeyStoreStoredKeyNotFoundException(message: String? = null) : Exception(message)
