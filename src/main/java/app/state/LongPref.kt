package app.state

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A Long kept in SharedPreferences under [key]; 0 when unset.
 */
class LongPref(
    private val prefs: SharedPreferences,
    private val key: String,
) : ReadWriteProperty<Any?, Long> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): Long =
        // A list preference of the settings screen stores the number as text.
        (prefs.all[key] as? String)?.toLongOrNull() ?: prefs.getLong(key, 0L)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }
}
