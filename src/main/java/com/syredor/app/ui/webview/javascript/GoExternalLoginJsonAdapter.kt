/*
 * Converts between a JSON object and GoExternalLogin, whose only field is the string url. Reading
 * walks the object's keys once, keeps the url value, skips every other key, and checks after
 * endObject that url was seen. Writing emits an object with just the url key and rejects a null
 * value unless the adapter is wrapped with nullSafe().
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class GoExternalLoginJsonAdapter(moshi: Moshi) : JsonAdapter<GoExternalLogin>() {
    private val options: JsonReader.Options = JsonReader.Options.of("url")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "url")

    override fun fromJson(reader: JsonReader): GoExternalLogin {
        reader.beginObject()
        var url: String? = null
        while (reader.hasNext()) {
            // selectName gives 0 for "url" and -1 for any other key, so unknown fields fall to the
            // skip branch, and a repeated url key overwrites the earlier value.
            val i = reader.selectName(options)
            if (i != -1) {
                if (i != 0) {
                    continue
                }
                url = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("url", "url", reader)
            } else {
                reader.skipName()
                reader.skipValue()
            }
        }
        reader.endObject()
        return GoExternalLogin(url = url ?: throw JsonErrors.missingProperty("url", "url", reader))
    }

    override fun toJson(writer: JsonWriter, value: GoExternalLogin?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value.url)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(GoExternalLogin)"
}
