/*
 * Identifies the email, within a given account, that a reply is for.
 */
package com.syredor.app.data.javascript

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId

data class ReplyMessageArgs(
    val accountId: AccountId,
    val emailId: EmailId
)
