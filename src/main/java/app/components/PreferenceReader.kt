package app.components

import android.content.Context
import com.syredor.app.application.SyredorApplication

/**
 * Finds the running application from any of its contexts.
 */
object PreferenceReader {
    @JvmStatic
    fun from(context: Context): SyredorApplication = context.applicationContext as SyredorApplication
}
