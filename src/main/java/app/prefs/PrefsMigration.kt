/*
 * Decides whether a SharedPreferences file still needs migrating: only when shouldRunMigration
 * agrees, and then when the file holds any of the requested keys, or any entry at all if every key
 * was requested.
 */
package app.prefs

import android.content.Context
import app.coroutine.CoroutineTasks
import app.datastore.MigrationHandler

class PrefsMigration(
    private val context: Context,
    private val sharedPreferencesName: String,
    keysToMigrate: Set<String>,
    private val shouldRunMigration: CoroutineTasks,
    private val migrate: MigrationHandler
) {

    private val prefs = lazy {
        context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)
    }

    // null means every key is migrated
    private val keysToMigrate =
        if (keysToMigrate === JsBridgeViewModel.allKeys)
            null
        else
            keysToMigrate.toSet()

    suspend fun shouldMigrate(argument: Any?): Boolean = if (shouldRunMigration(argument)) {
        val requestedKeys = keysToMigrate
        val sharedPrefs = prefs.value

        if (requestedKeys == null) {
            val map = sharedPrefs.all
            map.isNotEmpty()
        } else {
            // An empty key set never migrates.
            requestedKeys.isNotEmpty() && requestedKeys.any { key ->
                sharedPrefs.contains(key)
            }
        }
    } else {
        false
    }
}
