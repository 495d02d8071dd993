/*
 * Moshi converter methods that map a UserId to and from its bare JSON string.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class UserIdAdapter {
    @FromJson
    fun fromJson(id: String) = UserId(id)

    @ToJson
    fun toJson(id: UserId) = id.rawValue
}
