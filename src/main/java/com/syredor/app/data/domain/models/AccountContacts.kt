/*
 * Bundles one account's contact changes: new contacts, modified contacts and the ids of removed
 * ones, with a read-only flag and an optional state string.
 */
package com.syredor.app.data.domain.models

import com.syredor.jmap.models.contacts.Contact
import com.syredor.jmap.models.contacts.ContactId
import com.syredor.jmap.models.core.AccountId

data class AccountContacts(
    val accountId: AccountId,
    val isReadOnly: Boolean,
    val state: String?,
    val newContacts: List<Contact>,
    val changedContacts: List<Contact>,
    val deletedContacts: List<ContactId>
)
