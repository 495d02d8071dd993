/*
 * Converts FileFinished to and from JSON with Moshi. fromJson collects appFileId, status and body
 * in any order into nullable locals, skipping keys it does not recognise, and builds the value
 * after the closing brace. A null value throws as soon as it is read, and an absent key throws
 * when the object is built. toJson writes the keys back in the fixed order appFileId, status,
 * body.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class FileFinishedJsonAdapter(moshi: Moshi) : JsonAdapter<FileFinished>() {
    /**
     * Key order sets the selectName indexes: 0 is appFileId, 1 is status and 2 is body.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("appFileId", "status", "body")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "appFileId")
    /**
     * Primitive int adapter for status, so {"status": 200} decodes to status = 200.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Integer.TYPE, emptySet(), "status")

    override fun fromJson(reader: JsonReader): FileFinished {
        reader.beginObject()
        var appFileId: String? = null
        var status: Int? = null
        var body: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> appFileId = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("appFileId", "appFileId", reader)
                // A null status throws unexpectedNull naming status, instead of leaving the local
                // null.
                1 -> status = intAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("status", "status", reader)
                2 -> body = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("body", "body", reader)
                -1 -> {
                    // Drops an unknown key and its value together, so the next hasNext check
                    // starts at a key again.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All three fields are required; an object missing body throws missingProperty for body
        // even when the other two keys are present.
        return FileFinished(
            appFileId = appFileId ?: throw JsonErrors.missingProperty("appFileId", "appFileId", reader),
            status = status ?: throw JsonErrors.missingProperty("status", "status", reader),
            body = body ?: throw JsonErrors.missingProperty("body", "body", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: FileFinished?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("appFileId")
        stringAdapter.toJson(writer, value_.appFileId)
        writer.name("status")
        intAdapter.toJson(writer, value_.status)
        writer.name("body")
        stringAdapter.toJson(writer, value_.body)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(34) { append("GeneratedJsonAdapter(FileFinished)") }
    }
}
