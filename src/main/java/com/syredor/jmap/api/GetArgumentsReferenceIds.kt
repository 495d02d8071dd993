/*
 * Get arguments that take their IDs by reference under the JSON key "#ids", plus an optional list
 * of property names.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId
import com.squareup.moshi.Json

internal data class GetArgumentsReferenceIds(
    val accountId: AccountId,
    @Json(name = "#ids") val referenceIds: GetReferenceIds,
    val properties: List<String>?
)
