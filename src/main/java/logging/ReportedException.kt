package logging

import app.logging.CloudLoggingEvent

/**
 * A problem reported to the log with its [text], though nothing was thrown.
 */
data class ReportedException(val text: String) : CloudLoggingEvent() {
    override fun getMessage(): String = text
}
