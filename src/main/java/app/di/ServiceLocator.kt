package app.di

import com.syredor.app.application.SyredorApplication

/**
 * The running application and its dependency graph, for code that is handed neither.
 */
object ServiceLocator {
    @JvmStatic
    fun application(): SyredorApplication = SyredorApplication.instance!!

    @JvmStatic
    fun appComponent(): AppComponent = application().syredorComponent as AppComponent
}
