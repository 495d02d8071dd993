package core

import app.logging.CloudLoggingEvent

/**
 * Logged when the main screen opens: the server environment (endpoint name) it talks to.
 */
data class EndpointEvent(val endpoint: String) : CloudLoggingEvent()
