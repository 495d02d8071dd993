/*
 * Arguments for opening a mailbox; by default the inbox role with no account given.
 */
package com.syredor.app.data.javascript

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.MailBoxRole

data class OpenMailboxArgs(
    val role: MailBoxRole = MailBoxRole.INBOX,
    val accountId: AccountId? = null
)
