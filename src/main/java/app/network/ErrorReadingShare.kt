/*
 * A CloudLoggingEvent holding an optional file string.
 */
package app.network

import app.logging.CloudLoggingEvent

data class ErrorReadingShare(val file: String?) : CloudLoggingEvent()
