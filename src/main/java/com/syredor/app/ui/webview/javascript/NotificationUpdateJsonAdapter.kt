/*
 * Maps NotificationUpdate to and from a JSON object with a single dismissEmailIds array of
 * strings. The list is parsed by a delegate that Moshi provides for the parameterized type
 * List<String>. This class opens the object, picks out that key, skips the rest, and enforces that
 * the key was present and non-null.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types as TypeFactory
import com.squareup.moshi.internal.Util as JsonErrors

class NotificationUpdateJsonAdapter(moshi: Moshi) : JsonAdapter<NotificationUpdate>() {
    private val options: JsonReader.Options = JsonReader.Options.of("dismissEmailIds")
    /**
     * The parameterized type keeps the String element type at runtime, so the delegate parses each
     * element as a string instead of an untyped value.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(TypeFactory.newParameterizedType(List::class.java, String::class.java), emptySet(), "dismissEmailIds")

    override fun fromJson(reader: JsonReader): NotificationUpdate {
        reader.beginObject()
        var dismissEmailIds: List<String>? = null
        while (reader.hasNext()) {
            val i = reader.selectName(options)
            if (i != -1) {
                if (i != 0) {
                    continue
                }
                // An empty array is accepted as an empty list; only a JSON null or a missing key
                // is rejected.
                dismissEmailIds =
                    listOfStringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("dismissEmailIds", "dismissEmailIds", reader)
            } else {
                reader.skipName()
                reader.skipValue()
            }
        }
        reader.endObject()
        return NotificationUpdate(
            dismissEmailIds = dismissEmailIds
                ?: throw JsonErrors.missingProperty("dismissEmailIds", "dismissEmailIds", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value: NotificationUpdate?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dismissEmailIds")
        listOfStringAdapter.toJson(writer, value.dismissEmailIds)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(NotificationUpdate)"
}
