/*
 * Converts Action.KeyboardDidShow.Args, which has three required numbers: height as a Float, and
 * statusBarHeight and rotation as Ints. fromJson gathers each value into a nullable local and
 * builds the Args only when all three were present and not null. toJson writes them back under the
 * same keys in a fixed order.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Action_KeyboardDidShow_ArgsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Action.KeyboardDidShow.Args>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "height", "statusBarHeight", "rotation")

    /**
     * height is the only fractional field and has its own Float adapter.
     */
    private val floatAdapter: JsonAdapter<Float> = moshi.adapter(Float::class.java, emptySet(),
            "height")

    /**
     * One Int adapter serves both statusBarHeight and rotation. Moshi's Int adapter reads through
     * JsonReader.nextInt, which rejects a value such as 12.5 instead of truncating it.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "statusBarHeight")

    override fun fromJson(reader: JsonReader): Action.KeyboardDidShow.Args {
        var height: Float? = null
        var statusBarHeight: Int? = null
        var rotation: Int? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName matches against the prepared options: 0 is height, 1 is statusBarHeight,
            // 2 is rotation, and -1 is any other key.
            when (reader.selectName(options)) {
                0 -> height = floatAdapter.fromJson(reader) ?: throw Util.unexpectedNull("height",
                        "height", reader)
                1 -> statusBarHeight = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "statusBarHeight", "statusBarHeight", reader)
                2 -> rotation = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("rotation",
                        "rotation", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A value of zero is valid for every field. Only a key that is absent or null fails, and
        // height is checked first, then statusBarHeight, then rotation.
        return Action.KeyboardDidShow.Args(
                height = height ?: throw Util.missingProperty("height", "height", reader),
                statusBarHeight = statusBarHeight ?: throw Util.missingProperty("statusBarHeight",
                        "statusBarHeight", reader),
                rotation = rotation ?: throw Util.missingProperty("rotation", "rotation", reader)
        )
    }

    /**
     * Both Int fields are written through the same intAdapter that reads them, so the numbers keep
     * the same form when read back.
     */
    override fun toJson(writer: JsonWriter, value_: Action.KeyboardDidShow.Args?) {
        if (value_ == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("height")
        floatAdapter.toJson(writer, value_.height)
        writer.name("statusBarHeight")
        intAdapter.toJson(writer, value_.statusBarHeight)
        writer.name("rotation")
        intAdapter.toJson(writer, value_.rotation)
        writer.endObject()
    }

    override fun toString(): String = buildString(49) {
            append("GeneratedJsonAdapter(").append("Action.KeyboardDidShow.Args").append(')')
        }
}
