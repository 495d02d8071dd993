/*
 * A CloudLoggingEvent holding one free-form details string.
 */
package app.network

import app.logging.CloudLoggingEvent

data class BreadcrumbMessage(val details: String) : CloudLoggingEvent()
