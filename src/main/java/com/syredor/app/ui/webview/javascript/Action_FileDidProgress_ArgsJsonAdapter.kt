/*
 * Converts Action.FileDidProgress.Args to and from a JSON object with a required string
 * "appFileId" and required numbers "loaded" and "total". When reading, all three must be present
 * and non-null or an exception is thrown, and unknown keys are skipped. Two adapters, one for
 * strings and one for longs, are fetched from Moshi once at construction and reused for every
 * call.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Action_FileDidProgress_ArgsJsonAdapter(moshi: Moshi) :
    JsonAdapter<Action.FileDidProgress.Args>() {
    /**
     * selectName returns 0, 1 and 2 in this order, matching the branches in fromJson. The locals
     * there are declared in a different order, which does not matter.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("appFileId", "loaded", "total")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "appFileId")

    /**
     * loaded and total share this Long adapter, so values above Int.MAX_VALUE, such as 5000000000,
     * still parse.
     */
    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.java, emptySet(), "loaded")

    override fun fromJson(reader: JsonReader): Action.FileDidProgress.Args? {
        reader.beginObject()
        var loaded: Long? = null

        var total: Long? = null

        var appFileId: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> appFileId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("appFileId", "appFileId", reader)

                // Nothing relates loaded to total. A loaded greater than total, or a total of 0,
                // is accepted as is.
                1 -> loaded = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("loaded", "loaded", reader)

                2 -> total = longAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("total", "total", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }


        reader.endObject()
        // Missing-key errors are raised after endObject, in the order appFileId, loaded, total.
        return Action.FileDidProgress.Args(
            appFileId = appFileId
                ?: throw Util.missingProperty("appFileId", "appFileId", reader),
            loaded = loaded ?: throw Util.missingProperty("loaded", "loaded", reader),
            total = total ?: throw Util.missingProperty("total", "total", reader))
    }

    /**
     * Keys are written in the order appFileId, loaded, total, whatever order they were read in.
     */
    override fun toJson(writer: JsonWriter, value_: Action.FileDidProgress.Args?) {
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

    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("Action.FileDidProgress.Args").append(')')
    }
}
