/*
 * Converts PushConfig.Error to and from a JSON object with a required status string and an
 * optional message. Both string adapters come from the same Moshi type. The nullable one lets
 * message be absent or null, while status takes the strict path and is checked once the object is
 * closed. Unknown keys are skipped.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class PushConfig_ErrorJsonAdapter(moshi: Moshi) : JsonAdapter<PushConfig.Error>() {
    private val options: JsonReader.Options = JsonReader.Options.of("status", "message")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "status")
    /**
     * Declared as String? so fromJson may return null here without raising an error.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "message")

    override fun fromJson(reader: JsonReader): PushConfig.Error {
        reader.beginObject()
        var status: String? = null
        var message: String? = null
        while (reader.hasNext()) {
            val i = reader.selectName(options)
            if (i != -1) {
                if (i != 0) {
                    if (i == 1) {
                        // A JSON null and a missing key both leave message null, so the two cases
                        // cannot be told apart after parsing.
                        message = nullableStringAdapter.fromJson(reader)
                    }
                } else {
                    status = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("status", "status", reader)
                }
            } else {
                reader.skipName()
                reader.skipValue()
            }
        }
        reader.endObject()
        return PushConfig.Error(
            status = status ?: throw JsonErrors.missingProperty("status", "status", reader),
            message = message
        )
    }

    override fun toJson(writer: JsonWriter, value: PushConfig.Error?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("status")
        stringAdapter.toJson(writer, value.status)
        writer.name("message")
        // A null message is written as a null value; the writer's serializeNulls setting decides
        // whether the key then appears.
        nullableStringAdapter.toJson(writer, value.message)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PushConfig.Error)"
}
