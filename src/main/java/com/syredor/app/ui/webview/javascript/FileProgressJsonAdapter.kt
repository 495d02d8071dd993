/*
 * Converts FileProgress to and from JSON with Moshi. fromJson reads appFileId, loaded and total in
 * any order, skipping unknown keys, and builds the value after the object ends. Null values and
 * missing keys both throw. One Long adapter serves both counts, and toJson writes appFileId,
 * loaded and total in that order.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class FileProgressJsonAdapter(moshi: Moshi) : JsonAdapter<FileProgress>() {
    private val options: JsonReader.Options = JsonReader.Options.of("appFileId", "loaded", "total")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "appFileId")
    /**
     * Although it is requested under the name loaded, this primitive long adapter also reads and
     * writes total.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(java.lang.Long.TYPE, emptySet(), "loaded")

    override fun fromJson(reader: JsonReader): FileProgress {
        reader.beginObject()
        // The order of these locals does not matter; the options index alone decides which one a
        // key fills.
        var loaded: Long? = null
        var total: Long? = null
        var appFileId: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // For {"appFileId":"a","loaded":512,"total":2048}, the loop fills appFileId = "a",
                // loaded = 512 and total = 2048 in three passes.
                0 -> appFileId = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("appFileId", "appFileId", reader)
                1 -> loaded = longAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("loaded", "loaded", reader)
                2 -> total = longAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("total", "total", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Throws missingProperty for the first absent key in appFileId, loaded, total order.
        return FileProgress(
            appFileId = appFileId ?: throw JsonErrors.missingProperty("appFileId", "appFileId", reader),
            loaded = loaded ?: throw JsonErrors.missingProperty("loaded", "loaded", reader),
            total = total ?: throw JsonErrors.missingProperty("total", "total", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: FileProgress?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("appFileId")
        stringAdapter.toJson(writer, value_.appFileId)
        writer.name("loaded")
        longAdapter.toJson(writer, value_.loaded)
        writer.name("total")
        longAdapter.toJson(writer, value_.total)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(34) { append("GeneratedJsonAdapter(FileProgress)") }
    }
}
