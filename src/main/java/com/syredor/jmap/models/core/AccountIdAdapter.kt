/*
 * Lets Moshi read and write an AccountId as a bare JSON string rather than an object.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class AccountIdAdapter {
    @FromJson
    fun fromJson(id: String) : AccountId {
        return AccountId(id)
    }
    @ToJson
    fun toJson(id:  AccountId) : String = id.rawValue
}
