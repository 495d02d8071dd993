/*
 * Moshi adapter that turns a JSON object into a JsonAttachment and back. fromJson walks the object
 * once, matching keys against options and keeping each field in a nullable local until the end,
 * where any absent field raises an error. toJson writes the four keys in a fixed order.
 */
package com.syredor.app.domain.mailto.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import jsonutil.JsonErrors as AdapterSupport

/** [JsonAdapter] for [JsonAttachment]. */
class JsonAttachmentJsonAdapter(
    moshi: Moshi
) : JsonAdapter<JsonAttachment>() {
    /**
     * The key order fixes the indices that selectName returns: appFileId is 0, and so on up to
     * size as 3.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("appFileId",
			"name", "type", "size")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "appFileId")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(),
			"size")

    override fun fromJson(reader: JsonReader): JsonAttachment {
        var appFileId: String? = null
        var name: String? = null
        var type: String? = null
        // Nullable locals let the final step tell an absent key from a value that was read; a
        // repeated key overwrites the earlier value.
        var size: Long? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 and are skipped along with their values, so extra fields in the
            // input are ignored.
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                // An explicit JSON null for any of the four fields throws at once instead of being
                // stored.
                0 -> appFileId = this.stringAdapter.fromJson(reader)
                    ?: throw AdapterSupport.unexpectedNull("appFileId",
                            "appFileId", reader)
                1 -> name = this.stringAdapter.fromJson(reader)
                    ?: throw AdapterSupport.unexpectedNull("name",
                            "name", reader)
                2 -> type = this.stringAdapter.fromJson(reader)
                    ?: throw AdapterSupport.unexpectedNull("type",
                            "type", reader)
                3 -> size = this.longAdapter.fromJson(reader)
                    ?: throw AdapterSupport.unexpectedNull("size",
                            "size", reader)
            }
        }
        reader.endObject()
        // Any key that never appeared throws here; for example, an object with only appFileId,
        // name and type fails on size.
        return JsonAttachment(
            appFileId = appFileId ?: throw AdapterSupport.missingProperty("appFileId", "appFileId", reader),
            name = name ?: throw AdapterSupport.missingProperty("name", "name", reader),
            type = type ?: throw AdapterSupport.missingProperty("type", "type", reader),
            size = size ?: throw AdapterSupport.missingProperty("size", "size", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: JsonAttachment?) {
        if (value == null) {
            // This adapter cannot write null; callers that want null output must wrap it with
            // nullSafe.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("appFileId")
        this.stringAdapter.toJson(writer, value.appFileId)
        writer.name("name")
        this.stringAdapter.toJson(writer, value.name)
        writer.name("type")
        this.stringAdapter.toJson(writer, value.type)
        writer.name("size")
        this.longAdapter.toJson(writer, value.size)
        writer.endObject()
    }

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("JsonAttachment").append(')')
        }
}
