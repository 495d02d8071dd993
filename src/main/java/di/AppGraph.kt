/*
 * Returns the running application instance, throwing NullPointerException while it is unset.
 */
package di

import com.syredor.app.application.SyredorApplication

object AppGraph {
    @JvmStatic
    fun instance(): SyredorApplication = SyredorApplication.instance!!
}
