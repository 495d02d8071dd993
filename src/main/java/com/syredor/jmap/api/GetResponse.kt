package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId

/**
 *  Response Items for get request.
 */
data class GetResponse <T>(
    val state: String?,
    val accountId: AccountId,
    val list: List<T>,
    val notFound: List<String>? = null
)
