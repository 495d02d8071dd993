package logging

import android.content.Context
import locator.ServiceLocator

/** What the logs are sent with: the id of this device's user. */
object LoggingConfig {
    val cloudLoggingEvent = UserContext

    object UserContext {
        fun userId(): String? = ServiceLocator.context()
            .getSharedPreferences("sensitive_prefs", Context.MODE_PRIVATE).getString("device_id", null)
    }
}
