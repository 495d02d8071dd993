package core

import app.logging.CloudLoggingEvent

/**
 * Logged when a screen is shown.
 */
data class ScreenViewEvent(val screen: String) : CloudLoggingEvent()
