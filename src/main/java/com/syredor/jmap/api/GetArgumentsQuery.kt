/*
 * Query arguments: account, sort properties and a Filter, with both tree flags defaulting to true.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId

internal data class GetArgumentsQuery(
    val accountId: AccountId,
    val sortAsTree: Boolean = true,
    val sort: List<Property>,
    val filterAsTree: Boolean = true,
    val filter: Filter
)
