package inject

/**
 * A provider whose value may be null.
 */
interface Provider : javax.inject.Provider<Any?> {
    override fun get(): Any?
}
