/*
 * Wraps a raw identifier string as a MessageId typed as a JmapId.
 */
package com.syredor.app.data.domain.notifications

import com.syredor.jmap.models.core.JmapId

data class MessageId(override val rawValue: String) : JmapId
