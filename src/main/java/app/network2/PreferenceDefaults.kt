/*
 * Writes default preference values from XML resources into a named shared-preferences file, and
 * holds the shared CacheCleaner.
 */
package app.network2

import android.content.Context
import androidx.preference.PreferenceManager

object PreferenceDefaults {

    fun setDefaultValues(context: Context, sharedPreferenceName: String, vararg resIds: Int) {
        for (resId in resIds) {
            val sharedPrefs = context.getSharedPreferences(_HAS_SET_DEFAULTS,0)
            val pm = PreferenceManager(context)
            pm.sharedPreferencesName = sharedPreferenceName
            // Inflating binds each preference to sharedPreferenceName, where its default is stored
            // if the key is missing.
            pm.inflateFromResource(context, resId, null)
            sharedPrefs.edit().putBoolean(_HAS_SET_DEFAULTS, true).apply()
        }
    }

    private const val _HAS_SET_DEFAULTS = "_has_set_default_values"

    val cacheCleaner = CacheCleaner()
}
