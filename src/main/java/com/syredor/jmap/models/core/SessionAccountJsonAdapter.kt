/*
 * Converts SessionAccount to and from JSON by hand. It matches property names against a prebuilt
 * option table and hands each value to one of two nested adapters, which are fetched once from the
 * Moshi instance at construction. Reading requires all three properties, and writing emits them in
 * a fixed order.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import app.lock2.IntentUtils

/**
 * @see SessionAccount
 */
class SessionAccountJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SessionAccount>() {
  /**
   * The order here matters: selectName returns 0, 1 or 2 for these names and -1 for any other
   * name, and the when branches in fromJson depend on those numbers.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("isPersonal", "isReadOnly", "accountCapabilities")

  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(),
          "isPersonal")

  private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> =
      moshi.adapter<Map<String, Any>>(
          IntentUtils.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
          emptySet(), "accountCapabilities")

  override fun toString(): String {
    return buildString(36) {
      append("GeneratedJsonAdapter(").append("SessionAccount").append(')')
    }
  }

  /**
   * Nullable locals record which properties were seen, and a later duplicate overwrites an earlier
   * one. For {"isPersonal":true,"isReadOnly":false,"accountCapabilities":{},"x":1}, x is skipped
   * and SessionAccount(true, false, {}) is returned.
   */
  override fun fromJson(reader: JsonReader): SessionAccount {
    var isPersonal: Boolean? = null
    var isReadOnly: Boolean? = null
    var accountCapabilities: Map<String, Any>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // An explicit JSON null fails at once instead of being treated as missing.
        0 -> isPersonal = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isPersonal",
            "isPersonal", reader)

        1 -> isReadOnly = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isReadOnly",
            "isReadOnly", reader)

        2 -> accountCapabilities = mapOfStringAnyAdapter.fromJson(reader)
            ?: throw Util.unexpectedNull("accountCapabilities", "accountCapabilities",
                reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A property that is still null here was absent from the object, so construction fails and
    // names that property.
    return SessionAccount(
        isPersonal = isPersonal ?: throw Util.missingProperty("isPersonal", "isPersonal", reader),
        isReadOnly = isReadOnly ?: throw Util.missingProperty("isReadOnly", "isReadOnly", reader),
        accountCapabilities = accountCapabilities ?: throw Util.missingProperty(
            "accountCapabilities", "accountCapabilities", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: SessionAccount?) {
    // Null is refused here; callers that need null output must wrap this adapter with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("isPersonal")
    booleanAdapter.toJson(writer, value_.isPersonal)
    writer.name("isReadOnly")
    booleanAdapter.toJson(writer, value_.isReadOnly)
    writer.name("accountCapabilities")
    mapOfStringAnyAdapter.toJson(writer, value_.accountCapabilities)
    writer.endObject()
  }
}
