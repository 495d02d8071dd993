/*
 * Wraps a title. id, the hash of a random UUID as text, is made on first read and, being declared
 * in the body, is ignored by equals.
 */
package com.syredor.app.data.domain.notifications

import com.squareup.moshi.JsonClass
import java.util.UUID

@JsonClass(generateAdapter = true)
data class Message(val title: String) {
    val id by lazy { MessageId(UUID.randomUUID().hashCode().toString()) }

    companion object {
        fun nextId() = MessageId(UUID.randomUUID().hashCode().toString())
    }
}
