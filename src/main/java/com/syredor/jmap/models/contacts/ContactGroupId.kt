/*
 * A typed wrapper around a raw contact group id string, also Java-Serializable.
 */
package com.syredor.jmap.models.contacts

import com.syredor.jmap.models.core.JmapId
import java.io.Serializable

data class ContactGroupId(override val rawValue: String) : JmapId, Serializable
