package app.network

import app.core.ServiceLocator

/**
 * Log events named by the part of the app they come from.
 */
sealed class LogCategory : ServiceLocator() {
    /** The push encryption key was created. */
    object CIPHER : LogCategory()
}
