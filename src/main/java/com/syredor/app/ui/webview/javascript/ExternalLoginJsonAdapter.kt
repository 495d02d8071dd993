/*
 * Reads and writes ExternalLogin as a JSON object with the keys path and params. fromJson matches
 * each name against a fixed options table, hands the value to a string adapter or a string-map
 * adapter, and skips unknown names. Keys absent from the input leave their field null. toJson
 * writes both keys for every value.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.Types.newParameterizedType as parameterizedType
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ExternalLoginJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ExternalLogin>() {
    /**
     * Order matters: selectName returns 0 for path and 1 for params, matching the when branches
     * below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("path", "params")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "path")
    private val nullableMapOfStringNullableStringAdapter: JsonAdapter<Map<String, String?>?> = moshi.adapter(
        parameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "params")

    override fun fromJson(reader: JsonReader): ExternalLogin {
        reader.beginObject()

        var path: String? = null
        var params: Map<String, String?>? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // For unknown names selectName returns -1, and the name and its value are both
                    // skipped so the reader lands on the next name.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> path = nullableStringAdapter.fromJson(reader)
                // If a key appears twice, the later value overwrites the earlier one.
                1 -> params = nullableMapOfStringNullableStringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return ExternalLogin(
            path,
            params,
        )
    }

    override fun toJson(writer: JsonWriter, value: ExternalLogin?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("path")
        nullableStringAdapter.toJson(writer, value.path)
        writer.name("params")
        nullableMapOfStringNullableStringAdapter.toJson(writer, value.params)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ExternalLogin)"
    }
}
