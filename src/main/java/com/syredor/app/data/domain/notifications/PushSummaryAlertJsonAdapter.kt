/*
 * Reads and writes PushSummaryAlert as a JSON object with one required "alert" field. That field
 * is handed to the Message adapter obtained from the same Moshi instance, so nested parsing
 * follows whichever Message adapter is registered there. Unknown fields are skipped, and a null or
 * missing alert throws.
 */
package com.syredor.app.data.domain.notifications

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PushSummaryAlertJsonAdapter(moshi: Moshi) : JsonAdapter<PushSummaryAlert>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("alert")

    private val messageAdapter: JsonAdapter<Message> =
        moshi.adapter(Message::class.java, emptySet(), "alert")

    override fun fromJson(reader: JsonReader): PushSummaryAlert {
        var alert: Message? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns 0 for "alert" and -1 for any name not in options.
            when (reader.selectName(options)) {
                0 -> alert = messageAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("alert", "alert", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // For input like {}, the loop ends with alert still null, so missingProperty is thrown
        // after endObject.
        return PushSummaryAlert(
            alert = alert ?: throw Util.missingProperty("alert", "alert", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: PushSummaryAlert?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("alert")
        messageAdapter.toJson(writer, value_.alert)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(PushSummaryAlert)"
}
