/*
 * Converts ContentAvailableUserId to and from a JSON object whose only key is userId. Reading
 * walks the object's keys, keeps the userId string and skips any other key together with its
 * value. Writing emits exactly that one key. Both directions use a String adapter taken from the
 * Moshi instance.
 */
package com.syredor.app.domain.notifications.usecase

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConvertPushNotificationUseCase_ContentAvailableUserIdJsonAdapter(moshi: Moshi) :
    JsonAdapter<ContentAvailableUserId>() {
    /**
     * selectName returns 0 for userId and -1 for any name not in this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("userId")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "userId")
    override fun fromJson(reader: JsonReader): ContentAvailableUserId {
        var userId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> userId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("userId", "userId", reader)

                -1 -> {
                    // Both the unknown name and its value must be consumed, or the next
                    // hasNext/selectName would read the value as a key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A JSON null for userId already failed above; an object with no userId key at all fails
        // here, after the whole object has been consumed.
        return ContentAvailableUserId(
            userId = userId ?: throw Util.missingProperty("userId", "userId", reader)
        )
    }
    override fun toJson(writer: JsonWriter, value_: ContentAvailableUserId?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("userId")
        stringAdapter.toJson(writer, value_.userId)
        writer.endObject()
    }
    override fun toString(): String =
        buildString(75) { append("GeneratedJsonAdapter(").append("ConvertPushNotificationUseCase.ContentAvailableUserId").append(')') }
}
