/*
 * Opens a storage object on each call: kind 0 treats the source as a SharedPreferences name; any
 * other kind treats it as a DataStore delegate and returns its file.
 */
package app.prefs

import android.content.Context
import app.datastore.DataStoreDelegate
import java.io.File

class PrefsProvider<T : Any>(
    private val context: Context,
    private val source: T,
    private val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val name = source as String
                context.getSharedPreferences(name, Context.MODE_PRIVATE)
            }
            else -> {
                val storeName = (source as DataStoreDelegate).name
                val fileName = "$storeName.preferences_pb"
                // E.g. the name settings gives datastore/settings.preferences_pb under filesDir.
                File(context.applicationContext.filesDir, "datastore/$fileName")
            }
        }
    }
}
