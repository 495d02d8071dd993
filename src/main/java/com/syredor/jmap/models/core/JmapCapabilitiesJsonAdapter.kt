/*
 * Converts JmapCapabilities to and from JSON objects whose eight keys are all required. Int, Long
 * and List<String> adapters are obtained once from the Moshi instance and shared across fields.
 * fromJson fills one nullable local per key and rejects explicit nulls as they arrive. After
 * endObject it rejects any absent key before calling the constructor. toJson writes all eight keys
 * in a fixed order, and unknown keys are skipped on read and never written.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types as JsonTypes
import com.squareup.moshi.internal.Util as JsonErrors

class JmapCapabilitiesJsonAdapter(moshi: Moshi) : JsonAdapter<JmapCapabilities>() {
    /**
     * The position of each name in this list is the selectName result matched in fromJson, so
     * indices 0 through 7 must stay aligned with the when branches.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "maxCallsInRequest",
        "maxObjectsInGet",
        "maxSizeRequest",
        "maxObjectsInSet",
        "maxConcurrentUpload",
        "maxSizeUpload",
        "collationAlgorithms",
        "maxConcurrentRequests",
    )

    /**
     * Shared by all five Int fields, even though the label passed here names only the first.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "maxCallsInRequest")
    /**
     * Sizes in octets use Long so that a value such as 10000000000, above Int's maximum of
     * 2147483647, still parses where the Int fields would reject it.
     */
    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "maxSizeRequest")
    /**
     * Builds the parameterized type List<String> at runtime, since a class literal alone carries
     * no element type.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
        moshi.adapter(JsonTypes.newParameterizedType(List::class.java, String::class.java), emptySet(), "collationAlgorithms")

    override fun toString(): String {
        // 38 is the exact length of the text: 21 for the prefix, 16 for JmapCapabilities and 1 for
        // the parenthesis.
        return buildString(38) { append("GeneratedJsonAdapter(JmapCapabilities)") }
    }

    override fun fromJson(reader: JsonReader): JmapCapabilities {
        reader.beginObject()
        // Each local starts as null, so a null after the loop means the key never appeared.
        var maxCallsInRequest_: Int? = null
        var maxObjectsInGet_: Int? = null
        var maxSizeRequest_: Long? = null
        var maxObjectsInSet_: Int? = null
        var maxConcurrentUpload_: Int? = null
        var maxSizeUpload_: Long? = null
        var collationAlgorithms_: List<String>? = null
        var maxConcurrentRequests_: Int? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // selectName returns -1 and leaves the unmatched name unconsumed, so skipName
                    // must run before skipValue discards the value, whether scalar, object or
                    // array.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A repeated key overwrites the earlier value. A JSON null here fails
                    // immediately with the property name, unlike an absent key, which fails only
                    // after the object ends.
                    maxCallsInRequest_ = intAdapter.fromJson(reader)
                    if (maxCallsInRequest_ == null) {
                        throw JsonErrors.unexpectedNull(
                            "maxCallsInRequest",
                            "maxCallsInRequest",
                            reader
                        )
                    }
                }
                1 -> {
                    maxObjectsInGet_ = intAdapter.fromJson(reader)
                    if (maxObjectsInGet_ == null) {
                        throw JsonErrors.unexpectedNull("maxObjectsInGet", "maxObjectsInGet", reader)
                    }
                }
                2 -> {
                    maxSizeRequest_ = longAdapter.fromJson(reader)
                    if (maxSizeRequest_ == null) {
                        throw JsonErrors.unexpectedNull("maxSizeRequest", "maxSizeRequest", reader)
                    }
                }
                3 -> {
                    maxObjectsInSet_ = intAdapter.fromJson(reader)
                    if (maxObjectsInSet_ == null) {
                        throw JsonErrors.unexpectedNull("maxObjectsInSet", "maxObjectsInSet", reader)
                    }
                }
                4 -> {
                    maxConcurrentUpload_ = intAdapter.fromJson(reader)
                    if (maxConcurrentUpload_ == null) {
                        throw JsonErrors.unexpectedNull(
                            "maxConcurrentUpload",
                            "maxConcurrentUpload",
                            reader
                        )
                    }
                }
                5 -> {
                    maxSizeUpload_ = longAdapter.fromJson(reader)
                    if (maxSizeUpload_ == null) {
                        throw JsonErrors.unexpectedNull(
                            "maxSizeUpload",
                            "maxSizeUpload",
                            reader
                        )
                    }
                }
                6 -> {
                    // An empty array is accepted and yields an empty list; only a null or missing
                    // value is rejected.
                    collationAlgorithms_ = listOfStringAdapter.fromJson(reader)
                    if (collationAlgorithms_ == null) {
                        throw JsonErrors.unexpectedNull(
                            "collationAlgorithms",
                            "collationAlgorithms",
                            reader
                        )
                    }
                }
                7 -> {
                    maxConcurrentRequests_ = intAdapter.fromJson(reader)
                    if (maxConcurrentRequests_ == null) {
                        throw JsonErrors.unexpectedNull(
                            "maxConcurrentRequests",
                            "maxConcurrentRequests",
                            reader
                        )
                    }
                }
            }
        }
        // Presence is checked only after the whole object is read, because keys may arrive in any
        // order.
        reader.endObject()
        // The checks run in declaration order and stop at the first failure; for example, an
        // object lacking both maxSizeRequest and collationAlgorithms reports only maxSizeRequest.
        if (maxCallsInRequest_ == null) {
            throw JsonErrors.missingProperty(
                "maxCallsInRequest",
                "maxCallsInRequest",
                reader
            )
        }
        if (maxObjectsInGet_ == null) {
            throw JsonErrors.missingProperty(
                "maxObjectsInGet",
                "maxObjectsInGet",
                reader
            )
        }
        if (maxSizeRequest_ == null) {
            throw JsonErrors.missingProperty(
                "maxSizeRequest",
                "maxSizeRequest",
                reader
            )
        }
        if (maxObjectsInSet_ == null) {
            throw JsonErrors.missingProperty(
                "maxObjectsInSet",
                "maxObjectsInSet",
                reader
            )
        }
        if (maxConcurrentUpload_ == null) {
            throw JsonErrors.missingProperty(
                "maxConcurrentUpload",
                "maxConcurrentUpload",
                reader
            )
        }
        if (maxSizeUpload_ == null) {
            throw JsonErrors.missingProperty(
                "maxSizeUpload",
                "maxSizeUpload",
                reader
            )
        }
        if (collationAlgorithms_ == null) {
            throw JsonErrors.missingProperty(
                "collationAlgorithms",
                "collationAlgorithms",
                reader
            )
        }
        if (maxConcurrentRequests_ == null) {
            throw JsonErrors.missingProperty(
                "maxConcurrentRequests",
                "maxConcurrentRequests",
                reader
            )
        }

        // Every local is smart-cast to non-null here because each check above threw on null.
        return JmapCapabilities(
            maxCallsInRequest = maxCallsInRequest_,
            maxObjectsInGet = maxObjectsInGet_,
            maxSizeRequest = maxSizeRequest_,
            maxObjectsInSet = maxObjectsInSet_,
            maxConcurrentUpload = maxConcurrentUpload_,
            maxSizeUpload = maxSizeUpload_,
            collationAlgorithms = collationAlgorithms_,
            maxConcurrentRequests = maxConcurrentRequests_,
        )
    }

    override fun toJson(writer: JsonWriter, value_: JmapCapabilities?) {
        // Rejects null; wrapping this adapter with nullSafe() makes a null value write JSON null
        // instead.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written in the options order regardless of how they were read, so a read
        // followed by a write reorders keys and drops unknown ones.
        writer.beginObject()
        writer.name("maxCallsInRequest")
        intAdapter.toJson(writer, value_.maxCallsInRequest)
        writer.name("maxObjectsInGet")
        intAdapter.toJson(writer, value_.maxObjectsInGet)
        writer.name("maxSizeRequest")
        longAdapter.toJson(writer, value_.maxSizeRequest)
        writer.name("maxObjectsInSet")
        intAdapter.toJson(writer, value_.maxObjectsInSet)
        writer.name("maxConcurrentUpload")
        intAdapter.toJson(writer, value_.maxConcurrentUpload)
        writer.name("maxSizeUpload")
        longAdapter.toJson(writer, value_.maxSizeUpload)
        writer.name("collationAlgorithms")
        listOfStringAdapter.toJson(writer, value_.collationAlgorithms)
        writer.name("maxConcurrentRequests")
        intAdapter.toJson(writer, value_.maxConcurrentRequests)
        writer.endObject()
    }
}
