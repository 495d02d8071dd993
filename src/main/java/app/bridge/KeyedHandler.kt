package app.bridge

/** Handler identified by its key alone: equality and hashing ignore [handler]. */
class KeyedHandler(val key: String, val handler: (Any?) -> Any?) {
    override fun equals(other: Any?): Boolean = other is KeyedHandler && other.key == key

    override fun hashCode(): Int = key.hashCode()

    companion object {
        // One callback that ignores the script's result is shared by every instance.
        @JvmField
        val defaultCallback: (Any?) -> Any? = { }

        // The same callback under the names other callers use.
        @JvmField
        val dispatcher: (Any?) -> Any? = defaultCallback

        @JvmField
        val EMPTY_HANDLER: (Any?) -> Any? = defaultCallback

        @JvmField
        val DEFAULT_KEY: (Any?) -> Any? = defaultCallback

        /** The same callback, as the upload progress names it. */
        @JvmField
        val DEFAULT: (Any?) -> Any? = defaultCallback
    }
}
