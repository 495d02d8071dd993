/*
 * A Moshi adapter that reads and writes a ContactGroupId as its bare JSON string.
 */
package com.syredor.jmap.models.contacts

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ContactGroupIdAdapter {
    @FromJson
    fun fromJson(id: String) = ContactGroupId(id)

    @ToJson
    fun toJson(id: ContactGroupId) = id.rawValue
}
