/*
 * Converts between SetAppearance and a JSON object with one string field, appearance. Reading
 * keeps the last appearance seen and skips any other name, while writing emits only that field;
 * both use a string adapter fetched once at construction.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SetAppearanceJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SetAppearance>() {
  private val options: JsonReader.Options = JsonReader.Options.of("appearance")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "appearance")

  override fun fromJson(reader: JsonReader): SetAppearance? {
    reader.beginObject()
    var appearance: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null here fails at once instead of counting as absent.
          appearance = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appearance", "appearance", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing appearance is found only here, after the whole object has been read.
    return SetAppearance(
        appearance = appearance ?: throw Util.missingProperty("appearance", "appearance", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: SetAppearance?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("appearance")
    stringAdapter.toJson(writer, value.appearance)
    writer.endObject()
  }

  /**
   * Capacity 35 is the exact length: 21 prefix characters, 13 for SetAppearance, one closing
   * parenthesis.
   */
  override fun toString(): String = buildString(35) {
    append("GeneratedJsonAdapter(").append("SetAppearance").append(')')
  }
}
