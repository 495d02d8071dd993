package androidx.media2.player

import androidx.preference.Preference

/** A preference change listener whose work is done in i. */
interface t_2 : Preference.OnPreferenceChangeListener {
    fun i(preference: Preference, newValue: Any?): Boolean

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean = i(preference, newValue)
}
