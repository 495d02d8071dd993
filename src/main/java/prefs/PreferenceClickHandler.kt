package prefs

import androidx.preference.Preference

/** A preference's click listener that sends the log files; the click counts as handled. */
interface PreferenceClickHandler : Preference.OnPreferenceClickListener {
    fun captureLogFiles(it: Preference)

    override fun onPreferenceClick(preference: Preference): Boolean {
        captureLogFiles(preference)
        return true
    }
}
