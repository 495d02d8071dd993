/*
 * Changes result: old and new state, a more-changes flag, and created, updated and destroyed lists
 * of T.
 */
package com.syredor.jmap.api

import com.syredor.jmap.models.core.AccountId

data class ChangesResponse<T>(
    val oldState: String,
    val newState: String,
    val accountId: AccountId,
    val hasMoreChanges: Boolean,
    val destroyed: List<T>,
    val created: List<T>,
    val updated: List<T>
)
