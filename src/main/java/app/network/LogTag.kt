package app.network

import app.core.ServiceLocator

/**
 * Log events named by the kind of work that failed.
 */
sealed class LogTag : ServiceLocator() {
    /** A network call failed. */
    object NETWORK : LogTag()

    /** Handling a notification failed. */
    object NOTIFICATION : LogTag()
}
