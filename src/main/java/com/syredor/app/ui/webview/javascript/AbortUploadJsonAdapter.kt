/*
 * Converts AbortUpload to and from a JSON object with one required string field, appFileId. When
 * reading, it walks the object's keys, keeps appFileId through a shared string adapter, and skips
 * every other key and its value. When writing, it emits only that field.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AbortUploadJsonAdapter(moshi: Moshi) : JsonAdapter<AbortUpload>() {
    /**
     * Prebuilt name table: selectName returns 0 for appFileId and -1 for any other key.
     */
    private val options = JsonReader.Options.of("appFileId")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java,
        emptySet(), "appFileId"
    )

    /**
     * The capacity of 33 matches the output length: 21 characters of prefix, 11 for AbortUpload
     * and 1 for the closing parenthesis.
     */
    override fun toString(): String = buildString(33) {
        append("GeneratedJsonAdapter(").append("AbortUpload").append(')')
    }

    override fun fromJson(reader: JsonReader): AbortUpload? {
        var appFileId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null here throws instead of being stored, and a repeated key overwrites
                // the earlier value.
                0 -> appFileId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                    "appFileId",
                    "appFileId", reader
                )
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An object without appFileId, such as {}, fails here, after the whole object has been
        // consumed.
        return AbortUpload(
            appFileId = appFileId ?: throw Util.missingProperty("appFileId", "appFileId", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: AbortUpload?) {
        if (value == null) throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("appFileId")
        stringAdapter.toJson(writer, value.appFileId)
        writer.endObject()
    }
}
