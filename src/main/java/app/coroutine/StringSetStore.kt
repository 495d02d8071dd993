/*
 * A delegated property that stores a set of UserIds in SharedPreferences as their raw strings and
 * rebuilds them on each read.
 */
package app.coroutine

import android.content.SharedPreferences
import com.syredor.jmap.models.core.UserId
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The set of signed-in users, kept as a string set under "all_users".
 */
class StringSetStore(private val prefs: SharedPreferences) : ReadWriteProperty<Any?, Set<UserId>> {
    /**
     * A missing key reads as an empty set.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): Set<UserId> =
        prefs.getStringSet(KEY, emptySet()).orEmpty().map { UserId(it) }.toSet()

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Set<UserId>) {
        // apply writes to disk asynchronously, but the next getValue already sees the new set.
        prefs.edit().putStringSet(KEY, value.map { it.rawValue }.toSet()).apply()
    }

    private companion object {
        const val KEY = "all_users"
    }
}
