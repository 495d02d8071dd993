/*
 * Static access to the running application, as itself, as a Context or through its component; each
 * call throws NullPointerException while no instance is set.
 */
package locator

import android.content.Context
import app.di.AppComponent
import com.syredor.app.application.SyredorApplication

object ServiceLocator {
    @JvmStatic
    fun instance(): SyredorApplication = SyredorApplication.instance!!

    @JvmStatic
    fun context(): Context = instance()

    @JvmStatic
    fun appContext(): Context = instance()

    @JvmStatic
    fun appComponent(): AppComponent = instance().component()
}
