/*
 * Maps a JSON object with key, value and userId onto SetUserPreference<T>, taking T's adapter from
 * the single type argument passed in. Reading matches each name against the three options, lets a
 * repeated name overwrite the earlier value and skips unknown names. Only after the object closes
 * are all three checked for presence, in key, value, userId order. Writing always emits key,
 * value, userId in that order.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Type

class SetUserPreferenceJsonAdapter<T>(
  moshi: Moshi,
  types: Array<Type>,
) : JsonAdapter<SetUserPreference<T>>() {
  init {
    // Moshi passes one Type per type parameter, so with T the only parameter anything but one
    // entry is rejected at construction.
    require(types.size == 1) { "TypeVariable mismatch: Expecting ${1} type for generic type variables [T], but received ${types.size}" }
  }

  private val options: JsonReader.Options = JsonReader.Options.of("key", "value", "userId")

  /**
   * Used for both key and userId.
   */
  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "key")

  private val tNullableAnyAdapter: JsonAdapter<T> =
      moshi.adapter(types[0], emptySet(), "value")

  override fun fromJson(reader: JsonReader): SetUserPreference<T>? {
    reader.beginObject()
    var key: String? = null
    var value_: T? = null
    var userId: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key", reader)
        }
        1 -> {
          // A JSON null for value is rejected even when T itself is nullable.
          value_ = tNullableAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value", reader)
        }
        2 -> {
          userId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userId", "userId", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SetUserPreference<T>(
        key = key ?: throw Util.missingProperty("key", "key", reader),
        value = value_ ?: throw Util.missingProperty("value__", "value", reader),
        userId = userId ?: throw Util.missingProperty("userId", "userId", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SetUserPreference<T>?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("key")
    stringAdapter.toJson(writer, value.key)
    writer.name("value")
    // The value's JSON shape is whatever T's adapter writes, such as a string, number or nested
    // object.
    tNullableAnyAdapter.toJson(writer, value.value)
    writer.name("userId")
    stringAdapter.toJson(writer, value.userId)
    writer.endObject()
  }

  override fun toString(): String = buildString(39) {
    append("GeneratedJsonAdapter(").append("SetUserPreference").append(')')
  }
}
