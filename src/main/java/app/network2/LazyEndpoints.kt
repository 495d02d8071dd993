/*
 * Holds the three service interfaces as Lazy values, so each is built only when first read.
 */
package app.network2

import com.syredor.jmap.api.ConfiguratorEndpoint
import com.syredor.jmap.api.JmapBlobEndpoints
import com.syredor.jmap.api.JmapJSONEndpoints

data class LazyEndpoints(
    val configurator: Lazy<ConfiguratorEndpoint>,
    val api: Lazy<JmapJSONEndpoints>,
    val blobApi: Lazy<JmapBlobEndpoints>,
)
