package app.keys

/**
 * The raw bytes of a key.
 */
class KeyBytes {
    var bytes: ByteArray = ByteArray(0)
}
