/*
 * Immutable attachment record that a generated Moshi adapter reads from and writes to JSON, with
 * value equality over all four fields.
 */
package com.syredor.app.domain.mailto.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class JsonAttachment(val size: Long, val appFileId: String, val name: String, val type: String) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonAttachment) return false
        // Equality compares every field, so two attachments with the same appFileId but different
        // sizes are unequal.
        return appFileId == other.appFileId && name == other.name && type == other.type && size == other.size
    }

    override fun hashCode(): Int {
        var result = appFileId.hashCode()
        result = result * 31 + name.hashCode()
        result = result * 31 + type.hashCode()
        return result * 31 + size.hashCode()
    }

    override fun toString(): String =
        "JsonAttachment(appFileId=$appFileId, name=$name, type=$type, size=$size)"
}
