/*
 * Moshi adapter that turns a JSON string into a MessageId; writing a MessageId always throws
 * UnsupportedOperationException.
 */
package com.syredor.app.data.domain.notifications

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class MessageIdAdapter {

    @FromJson fun fromJson(id: String): MessageId = MessageId(id)
    @ToJson fun toJson(ignored: MessageId): Nothing = throw UnsupportedOperationException()
}
