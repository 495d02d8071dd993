/*
 * Reads and writes Action.InsertImagesFromFiles.Args, an object whose only field, "entries", is an
 * array of Entry values. The array adapter is built from an array type of Entry, so each element
 * is passed to whatever adapter Moshi resolves for Entry. fromJson requires the key to be present
 * and not null. toJson writes the array back under the same key.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types.arrayOf as GenericArrayTypeImpl
import com.squareup.moshi.internal.Util

internal class Action_InsertImagesFromFiles_ArgsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Action.InsertImagesFromFiles.Args>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "entries")

    /**
     * An empty JSON array gives an empty Array and is accepted. Only a null value or an absent key
     * causes a throw.
     */
    private val arrayOfEntryAdapter: JsonAdapter<Array<Action.InsertImagesFromFiles.Entry>> =
            moshi.adapter(GenericArrayTypeImpl(Action.InsertImagesFromFiles.Entry::class.java),
            emptySet(), "entries")

    override fun fromJson(reader: JsonReader): Action.InsertImagesFromFiles.Args {
        var entries: Array<Action.InsertImagesFromFiles.Entry>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys other than "entries" are skipped together with their whole value, however
            // deeply nested, so extra fields do not stop parsing.
            when (reader.selectName(options)) {
                0 -> entries = arrayOfEntryAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "entries", "entries", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The presence of entries is checked after the object has been fully consumed.
        return Action.InsertImagesFromFiles.Args(
                entries = entries ?: throw Util.missingProperty("entries", "entries", reader)
        )
    }

    /**
     * The array is written whole through arrayOfEntryAdapter, with each element going to the Entry
     * adapter that Moshi resolves.
     */
    override fun toJson(writer: JsonWriter, value_: Action.InsertImagesFromFiles.Args?) {
        if (value_ == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("entries")
        arrayOfEntryAdapter.toJson(writer, value_.entries)
        writer.endObject()
    }

    override fun toString(): String = buildString(55) {
            append("GeneratedJsonAdapter(").append("Action.InsertImagesFromFiles.Args").append(
            ')')
        }
}
