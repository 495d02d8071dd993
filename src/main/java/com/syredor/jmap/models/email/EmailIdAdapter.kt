/*
 * Lets Moshi read and write EmailId as a bare JSON string by wrapping and unwrapping rawValue.
 */
package com.syredor.jmap.models.email

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class EmailIdAdapter {
    @FromJson
    fun fromJson(id: String) = EmailId(id)

    @ToJson
    fun toJson(id: EmailId) = id.rawValue
}
