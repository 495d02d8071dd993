/*
 * Gives static access to the SyredorApplication instance, which throws NullPointerException before
 * it is set.
 */
package app

import com.syredor.app.application.SyredorApplication

object ServiceLocator {
    @JvmStatic
    fun application(): SyredorApplication = SyredorApplication.instance!!
}
