package app.push.cache

import com.syredor.jmap.models.core.Endpoint

/**
 * baseUrl and apiUrl are both converted with this same endpoint pair.
 */
data class TransferCookiesUseCaseParams(
    val fromEndpoint: Endpoint,
    val toEndpoint: Endpoint,
    val baseUrl: String,
    val apiUrl: String,
)
