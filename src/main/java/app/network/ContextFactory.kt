package app.network

import android.content.Context
import app.storage.SessionPreferences

/**
 * Builds a context-bound service by kind, for lazy {}: 3 is the session preferences.
 */
class ContextFactory(private val context: Context, private val kind: Int) : () -> Any {
    override fun invoke(): Any = when (kind) {
        3 -> SessionPreferences(context)
        else -> throw IllegalArgumentException("Unknown kind: $kind")
    }
}
