/*
 * A CloudLoggingEvent holding one callback string.
 */
package app.network

import app.logging.CloudLoggingEvent

data class ErrorInJavascriptCallback(val callback: String) : CloudLoggingEvent()
