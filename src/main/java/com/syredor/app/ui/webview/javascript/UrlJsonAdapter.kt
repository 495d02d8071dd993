/*
 * Reads and writes Url as a JSON object with one string, url. Reading skips other names, keeps the
 * last url seen, and throws on a null or absent url. Writing requires a non-null Url and emits
 * only that field.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UrlJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Url>() {
  private val options: JsonReader.Options = JsonReader.Options.of("url")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "url")

  override fun fromJson(reader: JsonReader): Url? {
    reader.beginObject()
    var url: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          url = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("url", "url", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue also skips nested objects or arrays under the unknown name, so extra fields
          // of any shape are tolerated.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return Url(
        url = url ?: throw Util.missingProperty("url", "url", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: Url?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    stringAdapter.toJson(writer, value.url)
    writer.endObject()
  }

  /**
   * 25 is 21 prefix characters, 3 for Url and one parenthesis.
   */
  override fun toString(): String = buildString(25) {
    append("GeneratedJsonAdapter(").append("Url").append(')')
  }
}
