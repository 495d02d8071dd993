package com.syredor.jmap.models.contacts

/**
 * One email address, phone number or online entry of a contact.
 */
data class ContactInformation(
    val type: String,
    val label: String?,
    val value: String,
    val isDefault: Boolean?
)
