/*
 * Changes-call arguments: the account ID and the sinceState string.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId

internal data class ChangesArguments(
    val accountId: AccountId,
    val sinceState: String
)
