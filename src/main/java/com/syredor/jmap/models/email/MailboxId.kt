/*
 * Wraps a raw mailbox id and orders ids by comparing their rawValue strings.
 */
package com.syredor.jmap.models.email

import com.syredor.jmap.models.core.JmapId
import java.io.Serializable

data class MailboxId(override val rawValue: String) : JmapId, Serializable, Comparable<MailboxId> {
    /**
     * The comparison is by characters, not by number: "M10" sorts before "M9" because '1' < '9'.
     */
    override fun compareTo(other: MailboxId): Int {
        return rawValue.compareTo(other.rawValue)
    }
}
