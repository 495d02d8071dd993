/*
 * Maps AppStorageUsageDetails to and from a JSON object that holds one required Long, systemFree,
 * using a Long adapter from the given Moshi. Unknown names are skipped on read.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AppStorageUsageDetailsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AppStorageUsageDetails>() {
  private val options: JsonReader.Options = JsonReader.Options.of("systemFree")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(),
      "systemFree")

  override fun fromJson(reader: JsonReader): AppStorageUsageDetails {
    var systemFree: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit null for systemFree throws right away instead of being treated as absent.
        0 -> systemFree = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("systemFree", "systemFree",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing systemFree is reported only after the object has been fully consumed, so
    // {"other":1} fails here.
    return AppStorageUsageDetails(
        systemFree = systemFree ?: throw Util.missingProperty("systemFree", "systemFree", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: AppStorageUsageDetails?) {
    // Callers that need to write null must wrap this adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("systemFree")
    longAdapter.toJson(writer, value_.systemFree)
    writer.endObject()
  }

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("AppStorageUsageDetails").append(')')
    }
}
