package util

import app.endpoints.EndpointKeys
import com.syredor.jmap.models.core.Endpoint

object UrlHelpers {
    /** The scheme, host and port of [endpoint]'s web app. */
    @JvmStatic
    fun baseUrl(endpoint: Endpoint): String = EndpointKeys.toBaseUrl(endpoint)
}
