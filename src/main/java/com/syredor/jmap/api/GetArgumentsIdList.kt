/*
 * Get-call arguments: an account ID plus the list of JmapIds requested.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.JmapId

internal data class GetArgumentsIdList(
    val accountId: AccountId,
    val ids: List<JmapId>
)
