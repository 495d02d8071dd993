/*
 * Reads and writes InsertImagesFromFiles as an object with one entries key. The array itself is
 * handled by a delegate adapter that Moshi builds for Array<Entry>, which uses the Entry adapter
 * for each element. This class only deals with the surrounding object and with the required-field
 * checks.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types.arrayOf as ArrayTypeImpl
import com.squareup.moshi.internal.Util as JsonErrors

class InsertImagesFromFilesJsonAdapter(moshi: Moshi) : JsonAdapter<InsertImagesFromFiles>() {
    private val options: JsonReader.Options = JsonReader.Options.of("entries")

    /**
     * Typed with Types.arrayOf so Moshi resolves an array adapter rather than a list adapter,
     * matching the Array field.
     */
    private val arrayOfEntryAdapter: JsonAdapter<Array<InsertImagesFromFiles.Entry>> =
        moshi.adapter(ArrayTypeImpl(InsertImagesFromFiles.Entry::class.java), emptySet(), "entries")

    override fun fromJson(reader: JsonReader): InsertImagesFromFiles {
        reader.beginObject()
        var entries: Array<InsertImagesFromFiles.Entry>? = null
        while (reader.hasNext()) {
            val i = reader.selectName(options)
            if (i != -1) {
                if (i != 0) {
                    continue
                }
                // An explicit null for entries fails here, while an empty array passes and yields
                // zero entries.
                entries = arrayOfEntryAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("entries", "entries", reader)
            } else {
                reader.skipName()
                reader.skipValue()
            }
        }
        reader.endObject()
        return InsertImagesFromFiles(
            entries = entries ?: throw JsonErrors.missingProperty("entries", "entries", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: InsertImagesFromFiles?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("entries")
        arrayOfEntryAdapter.toJson(writer, value.entries)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(InsertImagesFromFiles)"
}
