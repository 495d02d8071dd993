/*
 * Returns the application's static instance; throws NullPointerException while it is null.
 */
package appcontext

import com.syredor.app.application.SyredorApplication

object AppInstance {
    @JvmStatic
    fun application(): SyredorApplication = SyredorApplication.instance!!
}
