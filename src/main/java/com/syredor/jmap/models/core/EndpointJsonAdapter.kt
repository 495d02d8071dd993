/*
 * Converts Endpoint objects to and from JSON objects with four required keys, reading through
 * Moshi's JsonReader and writing through JsonWriter. One String adapter and one Boolean adapter
 * are built from the Moshi instance at construction and used in both directions. fromJson collects
 * each key into a nullable local and checks that all four are present before it builds the
 * Endpoint. toJson writes the four keys in a fixed order.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class EndpointJsonAdapter(moshi: Moshi) : JsonAdapter<Endpoint>() {
    /**
     * The index of each name here is the value the when in fromJson matches, so reordering or
     * inserting names means renumbering those branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "appUrl", "isRestricted", "urlPrefix")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "name")
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "isRestricted")

    override fun toString(): String {
        // The capacity 30 is the exact length of the text: 21 for the prefix, 8 for Endpoint and 1
        // for the closing parenthesis.
        return buildString(30) { append("GeneratedJsonAdapter(Endpoint)") }
    }

    override fun fromJson(reader: JsonReader): Endpoint {
        reader.beginObject()
        var name: String? = null
        var appUrl: String? = null
        var isRestricted: Boolean? = null
        var urlPrefix: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returns -1 without consuming the unmatched name, so the name and
                    // its value are both skipped, which lets unknown keys pass silently.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A repeated key overwrites the earlier value, and an explicit JSON null is
                    // rejected at once rather than treated as absent.
                    name = stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw JsonErrors.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    appUrl = stringAdapter.fromJson(reader)
                    if (appUrl == null) {
                        throw JsonErrors.unexpectedNull("appUrl", "appUrl", reader)
                    }
                }
                2 -> {
                    isRestricted = booleanAdapter.fromJson(reader)
                    if (isRestricted == null) {
                        throw JsonErrors.unexpectedNull("isRestricted", "isRestricted", reader)
                    }
                }
                3 -> {
                    urlPrefix = stringAdapter.fromJson(reader)
                    if (urlPrefix == null) {
                        throw JsonErrors.unexpectedNull("urlPrefix", "urlPrefix", reader)
                    }
                }
            }
        }
        reader.endObject()
        // Checked in field order, so a missing name is reported even when other keys are missing
        // as well.
        if (name == null) throw JsonErrors.missingProperty("name", "name", reader)
        if (appUrl == null) throw JsonErrors.missingProperty("appUrl", "appUrl", reader)
        if (isRestricted == null) throw JsonErrors.missingProperty("isRestricted", "isRestricted", reader)
        if (urlPrefix == null) throw JsonErrors.missingProperty("urlPrefix", "urlPrefix", reader)

        return Endpoint(
            name = name,
            appUrl = appUrl,
            isRestricted = isRestricted,
            urlPrefix = urlPrefix,
        )
    }

    override fun toJson(writer: JsonWriter, value_: Endpoint?) {
        // Fails fast on null; wrapping this adapter with nullSafe() writes a JSON null instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)

        writer.name("appUrl")
        stringAdapter.toJson(writer, value_.appUrl)

        writer.name("isRestricted")
        booleanAdapter.toJson(writer, value_.isRestricted)

        writer.name("urlPrefix")
        stringAdapter.toJson(writer, value_.urlPrefix)

        writer.endObject()
    }
}
