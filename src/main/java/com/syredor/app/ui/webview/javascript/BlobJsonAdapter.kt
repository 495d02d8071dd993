/*
 * Converts Blob values to and from JSON objects with Moshi. fromJson reads the keys url, name,
 * size and type in any order into nullable locals and builds the Blob only after the object
 * closes. toJson always writes the same four keys in a fixed order. Shared String and Long child
 * adapters do the per-value work. Unknown keys are skipped, while a JSON null or a missing key for
 * any field throws.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class BlobJsonAdapter(moshi: Moshi) : JsonAdapter<Blob>() {
    /**
     * selectName returns the position of a key in this list: 0 for url through 3 for type, or -1
     * for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "name", "size", "type")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "url")
    /**
     * Asks Moshi for the adapter of the primitive long type, so a JSON value such as 2048 decodes
     * to size = 2048L.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(java.lang.Long.TYPE, emptySet(), "size")

    override fun fromJson(reader: JsonReader): Blob {
        reader.beginObject()
        var url: String? = null
        var name: String? = null
        var size: Long? = null
        var type: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> url = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("url", "url", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("name", "name", reader)
                2 -> size = longAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("size", "size", reader)
                3 -> type = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("type", "type", reader)
                -1 -> {
                    // Both calls are needed: skipName drops the unknown key and skipValue drops
                    // its whole value, including nested objects, so the loop resumes at the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked only after endObject, so an absent key is reported through
        // missingProperty, separately from an explicit null caught inside the loop.
        return Blob(
            url = url ?: throw JsonErrors.missingProperty("url", "url", reader),
            name = name ?: throw JsonErrors.missingProperty("name", "name", reader),
            size = size ?: throw JsonErrors.missingProperty("size", "size", reader),
            type = type ?: throw JsonErrors.missingProperty("type", "type", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: Blob?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("size")
        longAdapter.toJson(writer, value_.size)
        writer.name("type")
        stringAdapter.toJson(writer, value_.type)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(26) { append("GeneratedJsonAdapter(Blob)") }
    }
}
