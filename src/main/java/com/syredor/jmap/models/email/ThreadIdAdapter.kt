/*
 * Lets Moshi read and write ThreadId as a bare JSON string by wrapping and unwrapping rawValue.
 */
package com.syredor.jmap.models.email

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class ThreadIdAdapter {
    @FromJson
    fun fromJson(id: String) = ThreadId(id)

    @ToJson
    fun toJson(id: ThreadId) = id.rawValue
}
