/*
 * Lets Moshi read and write MailboxId as a bare JSON string by wrapping and unwrapping rawValue.
 */
package com.syredor.jmap.models.email

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class MailboxIdAdapter {
    @FromJson
    fun fromJson(id: String) = MailboxId(id)

    @ToJson
    fun toJson(id: MailboxId) = id.rawValue
}
