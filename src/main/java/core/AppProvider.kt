/*
 * Returns the running application instance, throwing NullPointerException while it is not yet set.
 */
package core

import com.syredor.app.application.SyredorApplication

object AppProvider {
    @JvmStatic
    fun application(): SyredorApplication = SyredorApplication.instance!!
}
