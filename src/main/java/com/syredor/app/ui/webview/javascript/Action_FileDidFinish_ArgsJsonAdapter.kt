/*
 * Converts Action.FileDidFinish.Args to and from a JSON object with three required keys:
 * "appFileId" and "body" as strings, and "status" as an integer. fromJson collects each value into
 * a nullable local and skips unknown keys. After the object closes, it throws for any key that
 * never appeared, while an explicit null in any of them throws at once. toJson writes the three
 * keys in the order appFileId, status, body.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Action_FileDidFinish_ArgsJsonAdapter(moshi: Moshi) :
    JsonAdapter<Action.FileDidFinish.Args>() {
    private val options: JsonReader.Options = JsonReader.Options.of("appFileId", "status", "body")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "appFileId")

    /**
     * A status that cannot be read as an Int, such as 1.5 or 3000000000, makes the read fail.
     */
    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "status")

    override fun fromJson(reader: JsonReader): Action.FileDidFinish.Args? {
        reader.beginObject()
        var appFileId: String? = null

        // Boxed so that null can mean "not yet seen". A status of 0 is a real value and still
        // passes the missing check.
        var status: Int? = null

        var body: String? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> appFileId = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("appFileId", "appFileId", reader)

                1 -> status = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("status", "status", reader)

                // body shares the string adapter with appFileId. An empty string is accepted; only
                // null is rejected.
                2 -> body = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("body", "body", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }


        reader.endObject()
        // Fields are checked in the order appFileId, status, body, so the first absent one in that
        // order is the one reported.
        return Action.FileDidFinish.Args(
            appFileId = appFileId
                ?: throw Util.missingProperty("appFileId", "appFileId", reader),
            status = status ?: throw Util.missingProperty("status", "status", reader),
            body = body ?: throw Util.missingProperty("body", "body", reader))
    }

    /**
     * status is written as a JSON number, not as a string.
     */
    override fun toJson(writer: JsonWriter, value_: Action.FileDidFinish.Args?) {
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

    override fun toString(): String = buildString(47) {
        append("GeneratedJsonAdapter(").append("Action.FileDidFinish.Args").append(')')
    }
}
