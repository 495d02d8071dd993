/*
 * Converts InsertImagesFromFiles.Entry to and from a JSON object with three string keys. One
 * string adapter serves all three fields. Reading fills one nullable local per key in any order,
 * skips unknown keys, and after the closing brace requires each of the three to have been present.
 * Writing always emits data, fileName and mimeType in that order.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class InsertImagesFromFiles_EntryJsonAdapter(moshi: Moshi) : JsonAdapter<InsertImagesFromFiles.Entry>() {
    /**
     * Option order fixes the indexes used in fromJson: 0 is data, 1 is fileName, 2 is mimeType.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data", "fileName", "mimeType")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "data")

    override fun fromJson(reader: JsonReader): InsertImagesFromFiles.Entry {
        reader.beginObject()
        var data: String? = null
        var fileName: String? = null
        var mimeType: String? = null
        while (reader.hasNext()) {
            // For example, with keys mimeType, x, data and fileName in that order, selectName
            // returns 2, -1, 0 and 1, so x is skipped and the other three land in their locals
            // regardless of position.
            val i = reader.selectName(options)
            if (i != -1) {
                if (i != 0) {
                    if (i != 1) {
                        if (i == 2) {
                            mimeType = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("mimeType", "mimeType", reader)
                        }
                    } else {
                        fileName = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("fileName", "fileName", reader)
                    }
                } else {
                    data = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("data_", "data", reader)
                }
            } else {
                reader.skipName()
                reader.skipValue()
            }
        }
        reader.endObject()
        // The checks run in field order, so when several keys are missing the error names data
        // first.
        return InsertImagesFromFiles.Entry(
            data = data ?: throw JsonErrors.missingProperty("data_", "data", reader),
            fileName = fileName ?: throw JsonErrors.missingProperty("fileName", "fileName", reader),
            mimeType = mimeType ?: throw JsonErrors.missingProperty("mimeType", "mimeType", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: InsertImagesFromFiles.Entry?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("data")
        stringAdapter.toJson(writer, value.data)
        writer.name("fileName")
        stringAdapter.toJson(writer, value.fileName)
        writer.name("mimeType")
        stringAdapter.toJson(writer, value.mimeType)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(InsertImagesFromFiles.Entry)"
}
