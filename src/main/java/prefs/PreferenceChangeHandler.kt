package prefs

import androidx.preference.Preference

/** A preference's change listener. */
typealias PreferenceChangeHandler = Preference.OnPreferenceChangeListener
