/*
 * Immutable record pairing an email id with its keywords and an untyped mailbox map.
 */
package app.notification

import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.EmailKeywords

data class ExtractedEmailNotification(
    @JvmField val emailId: EmailId,
    @JvmField val keywords: EmailKeywords,
    @JvmField val mailboxIds: LinkedHashMap<*, *>,
)
