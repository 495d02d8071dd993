/*
 * Identifies an email to open in an account, with an optional thread and a map from mailbox id
 * strings to flags.
 */
package com.syredor.app.data.javascript

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.ThreadId

data class OpenMessageArgs(
    val accountId: AccountId,
    val emailId: EmailId,
    val threadId: ThreadId?,
    val mailboxIds: Map<String, Boolean>
)
