package viewmodel.extras

import androidx.lifecycle.viewmodel.CreationExtras.Key

/**
 * A mutable [CreationExtras] that allows adding and modifying extras.
 *
 * @param initialExtras The extras copied into this instance on creation.
 */
class MutableCreationExtras(
    initialExtras: CreationExtras = Empty
) : CreationExtras() {

    init {
        // Entries are copied into this instance's own map, so later sets here leave initialExtras
        // unchanged.
        extras.putAll(initialExtras.extras)
    }

    /**
     * Returns null both for a missing key and for a key stored with null.
     */
    operator fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return extras[key] as T?
    }

    operator fun <T> set(key: Key<T>, t: T) {
        extras[key] = t
    }
}
