package com.syredor.jmap.models.contacts

import com.syredor.jmap.models.core.JmapId
import java.io.Serializable

/**
 * The id of a JMAP contact.
 */
data class ContactId(override val rawValue: String) : JmapId, Serializable
