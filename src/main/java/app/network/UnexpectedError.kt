/*
 * Data holder carrying the details text of an unexpected error.
 */
package app.network

import app.core.ServiceLocator

data class UnexpectedError(
    @JvmField val details: String
) : ServiceLocator()
