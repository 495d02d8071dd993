/*
 * Holds one contact as a Moshi-generated JSON model: name parts, a flag, an optional avatar, two
 * partial dates, work details, lists of emails, phones, online entries and addresses, plus
 * free-text notes.
 */
package com.syredor.jmap.models.contacts

import com.syredor.jmap.models.core.File
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Contact(
    val id: ContactId,

    val isFlagged: Boolean,

    val avatar: File?,

    val prefix: String,
    val firstName: String,
    val lastName: String,
    val suffix: String,
    val nickname: String,

    val birthday: ContactDate,
    val anniversary: ContactDate,

    val company: String,
    val department: String,
    val jobTitle: String,

    val emails: List<ContactInformation>,
    val phones: List<ContactInformation>,
    val online: List<ContactInformation>,
    val addresses: List<AddressInformation>,
    val notes: String
)
