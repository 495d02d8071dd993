package viewmodel.extras

import androidx.lifecycle.viewmodel.CreationExtras.Key
import java.util.LinkedHashMap

/**
 * Holds extras as key-value pairs.
 *
 * Equality, hash code and string form follow the stored entries.
 */
abstract class CreationExtras internal constructor() {
    val extras: LinkedHashMap<Key<*>, Any?> = LinkedHashMap()

    /**
     * Two instances are equal when their entries match, whatever their subclass; entry order does
     * not affect equality.
     */
    final override fun equals(other: Any?): Boolean {
        return other is CreationExtras && extras == other.extras
    }

    final override fun hashCode(): Int = extras.hashCode()

    final override fun toString(): String = "CreationExtras(extras=$extras)"
}
