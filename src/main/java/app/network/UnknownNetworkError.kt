/*
 * Data holder for a network error code and an optional description.
 */
package app.network

import app.core.ServiceLocator

data class UnknownNetworkError(
    @JvmField val code: Int,
    @JvmField val description: CharSequence?
) : ServiceLocator()
