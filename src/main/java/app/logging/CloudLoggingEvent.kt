package app.logging

/**
 * An event written to the log and sent to Sentry as a breadcrumb; its message is its text form.
 */
abstract class CloudLoggingEvent {
    open fun getMessage(): String = toString()
}
