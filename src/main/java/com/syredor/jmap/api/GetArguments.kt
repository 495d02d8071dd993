/*
 * Get-call arguments that carry only the account ID.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId

internal data class GetArguments(
    val accountId: AccountId
)
