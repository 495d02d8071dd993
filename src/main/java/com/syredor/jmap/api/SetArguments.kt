/*
 * Pairs an account with a map of nullable values by key for each email id.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId

internal data class SetArguments(
        val accountId: AccountId,
        val update: Map<EmailId, Map<String, Any?>>
)
