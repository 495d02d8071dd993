/*
 * Converts FileErrored to and from JSON with Moshi, using one shared String adapter for both
 * fields. fromJson accepts appFileId and type in any order, skips unknown keys, and builds the
 * value only once the object has been read. An explicit null throws inside the loop, and a missing
 * key throws after it. toJson writes appFileId first and then type.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class FileErroredJsonAdapter(moshi: Moshi) : JsonAdapter<FileErrored>() {
    /**
     * The index in this list is what selectName returns, for example 1 for type; a key that is not
     * listed gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("appFileId", "type")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "appFileId")

    override fun fromJson(reader: JsonReader): FileErrored {
        reader.beginObject()
        var appFileId: String? = null
        var type: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The null check rejects {"appFileId": null} right away, before the rest of the
                // object is read.
                0 -> appFileId = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("appFileId", "appFileId", reader)
                1 -> type = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("type", "type", reader)
                -1 -> {
                    // Skipping both the name and the value keeps the reader aligned when the
                    // sender adds extra fields.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Runs after endObject, so {"type": "x"} alone fails here as a missing appFileId.
        return FileErrored(
            appFileId = appFileId ?: throw JsonErrors.missingProperty("appFileId", "appFileId", reader),
            type = type ?: throw JsonErrors.missingProperty("type", "type", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: FileErrored?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("appFileId")
        stringAdapter.toJson(writer, value_.appFileId)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(33) { append("GeneratedJsonAdapter(FileErrored)") }
    }
}
