/*
 * Converts Action.FileDidError.Args to and from a JSON object with the required string keys
 * "appFileId" and "type". Reading throws if either key is absent or holds null, and unknown keys
 * are skipped. Writing always emits both keys in that order. One shared string adapter serves both
 * fields.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Action_FileDidError_ArgsJsonAdapter(moshi: Moshi) :
    JsonAdapter<Action.FileDidError.Args>() {
    private val options: JsonReader.Options = JsonReader.Options.of("appFileId", "type")

    /**
     * This is a non-null String adapter. A JSON null still comes back as null here, and fromJson
     * turns that into an error.
     */
    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "appFileId")

    override fun fromJson(reader: JsonReader): Action.FileDidError.Args? {
        reader.beginObject()
        var appFileId: String? = null

        var type: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit null is reported as an unexpected null for the named field. This is
                // a separate error from the missing-property one thrown after the loop.
                0 -> appFileId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("appFileId", "appFileId", reader)

                1 -> type = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("type", "type", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }


        reader.endObject()
        // The missing-key checks run only after endObject, so the whole object is consumed before
        // a missing field is reported. appFileId is checked before type.
        return Action.FileDidError.Args(
            appFileId = appFileId
                ?: throw Util.missingProperty("appFileId", "appFileId", reader),
            type = type ?: throw Util.missingProperty("type", "type", reader))
    }

    /**
     * Rejects a null Args with a NullPointerException instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: Action.FileDidError.Args?) {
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

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("Action.FileDidError.Args").append(')')
    }
}
