/*
 * Wraps a raw email id string in its own type so it cannot be mixed up with mailbox or thread ids.
 */
package com.syredor.jmap.models.email

import com.syredor.jmap.models.core.JmapId
import java.io.Serializable

data class EmailId(override val rawValue: String) : JmapId, Serializable
