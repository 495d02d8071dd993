/*
 * Wraps a raw thread id string in its own type, apart from email and mailbox ids.
 */
package com.syredor.jmap.models.email

import com.syredor.jmap.models.core.JmapId
import java.io.Serializable

data class ThreadId(override val rawValue: String) : JmapId, Serializable
