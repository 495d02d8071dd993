/*
 * Returns the running application as a Context; the !! throws NullPointerException while
 * SyredorApplication.instance is null.
 */
package app.locator

import android.content.Context
import com.syredor.app.application.SyredorApplication

object ServiceLocator {
    @JvmStatic
    fun appContext(): Context = SyredorApplication.instance!!
}
