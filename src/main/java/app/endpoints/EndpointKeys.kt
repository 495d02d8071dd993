package app.endpoints

import com.syredor.jmap.models.core.Endpoint
import okhttp3.HttpUrl.Companion.toHttpUrl

object EndpointKeys {
    /** The scheme, host and port of [endpoint]'s web app, without a trailing slash. */
    @JvmStatic
    fun toBaseUrl(endpoint: Endpoint): String {
        val url = endpoint.appUrl.toHttpUrl()
        return url.newBuilder().encodedPath("/").query(null).fragment(null).build().toString().removeSuffix("/")
    }
}
