/*
 * Data holder for an optional JMAP endpoint, as a ServiceLocator subtype.
 */
package app.network

import app.core.ServiceLocator
import com.syredor.jmap.models.core.Endpoint

data class ReportingEndpoint(
    @JvmField val endpoint: Endpoint?
) : ServiceLocator()
