package app.prefs

import android.content.Context
import app.di.AppComponent
import com.syredor.app.application.SyredorApplication
import javax.inject.Provider

/**
 * Hands out the application's dependency graph for any of its contexts.
 */
object PreferenceReader {
    @JvmStatic
    fun appComponentHolder(context: Context): Provider<AppComponent> =
        Provider { (context.applicationContext as SyredorApplication).component() }
}
