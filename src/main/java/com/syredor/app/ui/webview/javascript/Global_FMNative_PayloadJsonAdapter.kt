/*
 * Converts Global.FMNative.Payload to and from a JSON object whose one required key is
 * safeAreaInsets. fromJson hands that key's value to the adapter Moshi supplies for
 * SafeAreaInsets, skips every other key, and builds the Payload after the object ends. toJson
 * writes the single key back through the same child adapter.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class Global_FMNative_PayloadJsonAdapter(moshi: Moshi) : JsonAdapter<Global.FMNative.Payload>() {
    private val options: JsonReader.Options = JsonReader.Options.of("safeAreaInsets")
    /**
     * Decoding and encoding of the nested object are left to whatever adapter Moshi resolves for
     * SafeAreaInsets.
     */
    private val safeAreaInsetsAdapter: JsonAdapter<SafeAreaInsets> = moshi.adapter(SafeAreaInsets::class.java, emptySet(), "safeAreaInsets")

    override fun fromJson(reader: JsonReader): Global.FMNative.Payload {
        reader.beginObject()
        var safeAreaInsets: SafeAreaInsets? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A null safeAreaInsets throws here; when the key is absent, the throw comes from
                // missingProperty below.
                0 -> safeAreaInsets = safeAreaInsetsAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("safeAreaInsets", "safeAreaInsets", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty object {} reaches this point with the local still null and fails as a missing
        // safeAreaInsets.
        return Global.FMNative.Payload(
            safeAreaInsets = safeAreaInsets ?: throw JsonErrors.missingProperty("safeAreaInsets", "safeAreaInsets", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: Global.FMNative.Payload?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("safeAreaInsets")
        safeAreaInsetsAdapter.toJson(writer, value_.safeAreaInsets)
        writer.endObject()
    }

    override fun toString(): String {
        return buildString(45) { append("GeneratedJsonAdapter(Global.FMNative.Payload)") }
    }
}
