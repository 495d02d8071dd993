/*
 * Returns the running SyredorApplication; throws NullPointerException when its instance is not yet
 * set.
 */
package app

import com.syredor.app.application.SyredorApplication

object ApplicationHolder {
    @JvmStatic
    fun instance(): SyredorApplication = SyredorApplication.instance!!
}
