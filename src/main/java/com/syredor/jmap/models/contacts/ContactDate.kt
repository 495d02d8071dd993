/*
 * A partial date whose year, month and day may each be missing.
 */
package com.syredor.jmap.models.contacts

data class ContactDate(
    val year: Int? = null,
    val month: Int? = null,
    val day: Int? = null) {

    val hasDate: Boolean
        get() = year != null || month != null || day != null
}
