/*
 * Holds a query result: an optional state, the matched ids and the account.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId

internal data class QueryResponse<T>(val state: String?, val ids: List<T>, val accountId: AccountId)
