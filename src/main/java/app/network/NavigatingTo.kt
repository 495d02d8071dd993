/*
 * Wraps one non-null url string in a ServiceLocator subtype, compared by value.
 */
package app.network

import app.core.ServiceLocator

data class NavigatingTo(val url: String) : ServiceLocator()
