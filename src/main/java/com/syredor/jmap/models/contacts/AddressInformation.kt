/*
 * Holds one postal address of a contact; its JSON adapter lets only label and isDefault be null or
 * absent.
 */
package com.syredor.jmap.models.contacts

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AddressInformation(
    val type: String,
    val label: String?,
    val street: String,
    val locality: String,
    val region: String,
    val postcode: String,
    val country: String,
    val isDefault: Boolean?
)
