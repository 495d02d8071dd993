/*
 * Converts one Action.InsertImagesFromFiles.Entry to and from a JSON object with three required
 * string fields: data, fileName and mimeType. A single String adapter reads and writes all three
 * values. fromJson accepts the keys in any order, skips unknown keys, and builds the Entry once
 * the object closes. toJson always writes the keys in the fixed order data, fileName, mimeType.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Action_InsertImagesFromFiles_EntryJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Action.InsertImagesFromFiles.Entry>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "data", "fileName", "mimeType")

    /**
     * One adapter, looked up once, serves all three fields because they share the type String and
     * have no qualifiers.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "data")

    override fun fromJson(reader: JsonReader): Action.InsertImagesFromFiles.Entry {
        var data_: String? = null
        var fileName: String? = null
        var mimeType: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The value is held in the local data_. Errors report the property as data_ next
                // to the JSON key data, for example when "data": null is received.
                0 -> data_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
                        "data", reader)
                1 -> fileName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "fileName", "fileName", reader)
                2 -> mimeType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "mimeType", "mimeType", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The fields are checked in the order data, fileName, mimeType, and the first one that is
        // absent throws. Empty strings pass, because no check is made on the content.
        return Action.InsertImagesFromFiles.Entry(
                data = data_ ?: throw Util.missingProperty("data_", "data", reader),
                fileName = fileName ?: throw Util.missingProperty("fileName", "fileName", reader),
                mimeType = mimeType ?: throw Util.missingProperty("mimeType", "mimeType", reader)
        )
    }

    /**
     * Writing mirrors reading: the same keys go through the same stringAdapter, so any Entry
     * written here parses back through fromJson.
     */
    override fun toJson(writer: JsonWriter, value_: Action.InsertImagesFromFiles.Entry?) {
        if (value_ == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        stringAdapter.toJson(writer, value_.data)
        writer.name("fileName")
        stringAdapter.toJson(writer, value_.fileName)
        writer.name("mimeType")
        stringAdapter.toJson(writer, value_.mimeType)
        writer.endObject()
    }

    override fun toString(): String = buildString(56) {
            append("GeneratedJsonAdapter(").append("Action.InsertImagesFromFiles.Entry").append(
            ')')
        }
}
