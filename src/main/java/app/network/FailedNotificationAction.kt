/*
 * Wraps one nullable action string in a ServiceLocator subtype, compared by value.
 */
package app.network

import app.core.ServiceLocator

data class FailedNotificationAction(val action: String?) : ServiceLocator()
