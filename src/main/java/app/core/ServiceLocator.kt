package app.core

import android.content.Context
import app.application.AppContext
import app.logging.CloudLoggingEvent

/**
 * Base of the app's log events; it also hands out the application context.
 */
abstract class ServiceLocator : CloudLoggingEvent() {
    companion object {
        @JvmStatic
        fun appContext(): Context = AppContext.get()
    }
}
