package com.syredor.jmap.models.contacts

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Reads and writes ContactId as its bare rawValue string, as Contact/get and Contact/changes carry it.
 */
class ContactIdAdapter {
    @FromJson
    fun fromJson(id: String) = ContactId(id)

    @ToJson
    fun toJson(id: ContactId) = id.rawValue
}
