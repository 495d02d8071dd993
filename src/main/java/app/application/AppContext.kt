package app.application

import android.content.Context
import com.syredor.app.application.SyredorApplication

/**
 * The running application, as a context.
 */
object AppContext {
    @JvmStatic
    fun get(): Context = SyredorApplication.instance!!
}
