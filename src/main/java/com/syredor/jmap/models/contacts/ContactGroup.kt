/*
 * A named contact group that lists its member contact ids as plain strings.
 */
package com.syredor.jmap.models.contacts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContactGroup(
    val id: ContactGroupId,
    val name: String,
    val contactIds: List<String>
)
