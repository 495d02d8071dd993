/*
 * One account from the session: its id, personal flag, write access and whether it supports
 * contacts.
 */
package com.syredor.app.data.domain.models

import com.syredor.jmap.models.core.AccountId
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionAccount(
    val accountId: AccountId,
    val isPersonal: Boolean,
    val isReadOnly: Boolean,
    val hasContacts: Boolean
)
