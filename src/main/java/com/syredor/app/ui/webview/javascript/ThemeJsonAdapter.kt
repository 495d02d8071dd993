/*
 * Reads and writes Theme as a JSON object with one boolean, isDark. Reading keeps the last isDark
 * seen and skips unknown names. It fails on a null or missing isDark, so no Theme is built without
 * it. Writing emits only that field.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ThemeJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Theme>() {
  private val options: JsonReader.Options = JsonReader.Options.of("isDark")

  /**
   * In Kotlin, Boolean::class.java is the primitive boolean type, so Moshi supplies its built-in
   * boolean adapter.
   */
  private val booleanAdapter: JsonAdapter<Boolean> =
      moshi.adapter(Boolean::class.java, emptySet(), "isDark")

  override fun fromJson(reader: JsonReader): Theme? {
    reader.beginObject()
    var isDark: Boolean? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          isDark = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDark", "isDark", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Theme(
        isDark = isDark ?: throw Util.missingProperty("isDark", "isDark", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Theme?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("isDark")
    booleanAdapter.toJson(writer, value.isDark)
    writer.endObject()
  }

  /**
   * 27 is 21 prefix characters plus 5 for Theme plus one parenthesis.
   */
  override fun toString(): String = buildString(27) {
    append("GeneratedJsonAdapter(").append("Theme").append(')')
  }
}
