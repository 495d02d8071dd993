/*
 * Backs a String property with one SharedPreferences key: a missing key reads as the default, and
 * writes go through the editor.
 */
package app.prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A String kept in SharedPreferences under [key].
 */
class StringPref(
    private val prefs: SharedPreferences,
    private val key: String,
    private val default: String = "",
) : ReadWriteProperty<Any?, String> {
    /**
     * In Kotlin, getString's result is nullable, so the elvis turns a null result into default as
     * well.
     */
    override fun getValue(thisRef: Any?, property: KProperty<*>): String = prefs.getString(key, default) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        // apply() changes the in-memory value at once and writes to disk in the background,
        // reporting no result.
        prefs.edit().putString(key, value).apply()
    }
}
