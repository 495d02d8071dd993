package app.storage

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Session values kept in their own preferences file, keys and values stored encoded.
 */
class SessionPreferences(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("session_prefs", Context.MODE_PRIVATE)

    fun getString(key: String, defaultValue: String?): String? =
        sharedPreferences.getString(encodeKey(key), null)?.let { decode(it) } ?: defaultValue

    companion object {
        @JvmStatic
        fun encodeKey(key: String): String = encode(key)

        @JvmStatic
        fun encodeValue(preferences: SessionPreferences, value: String): String = encode(value)

        private fun encode(text: String): String =
            Base64.encodeToString(text.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

        private fun decode(text: String): String =
            String(Base64.decode(text, Base64.NO_WRAP), Charsets.UTF_8)
    }
}
