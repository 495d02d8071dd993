package app.account

import java.net.URL

/**
 * An object containing the information about an HTTP POST request.
 */
internal
/**
 * Equality and hashCode cover url, headers and body.
 */
data class HttpPostRequest(
    val url: URL,

    /**
     * Map of header fields to their values
     */
    val headers: Map<String, List<String>>,

    val body: String
)
