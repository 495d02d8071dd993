/*
 * Reads and writes ShowNotificationSettings as a JSON object holding one string, channel. Reading
 * consumes the whole object, keeps the last channel seen, skips other names, and throws if channel
 * is null or never appears. Writing emits just that field.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ShowNotificationSettingsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ShowNotificationSettings>() {
  private val options: JsonReader.Options = JsonReader.Options.of("channel")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "channel")

  override fun fromJson(reader: JsonReader): ShowNotificationSettings? {
    reader.beginObject()
    var channel: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // Null is refused here; absence is caught only after endObject below.
          channel = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("channel", "channel", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return ShowNotificationSettings(
        channel = channel ?: throw Util.missingProperty("channel", "channel", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: ShowNotificationSettings?) {
    // Null input throws, so callers that must write null need nullSafe() on this adapter.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("channel")
    stringAdapter.toJson(writer, value.channel)
    writer.endObject()
  }

  /**
   * 46 is the exact length: 21 prefix characters, 24 for ShowNotificationSettings, one
   * parenthesis.
   */
  override fun toString(): String = buildString(46) {
    append("GeneratedJsonAdapter(").append("ShowNotificationSettings").append(')')
  }
}
