package app.network

import app.logging.CloudLoggingEvent

/**
 * Errors reported to the log and Sentry, each with the message used when the cause carries none.
 */
object ErrorMessages {
    val pushRegistration = PushRegistrationFailed
}

object PushRegistrationFailed : CloudLoggingEvent() {
    fun defaultMessage() = "Push registration failed"
}
