/*
 * Converts the systemFree usage figure between JSON and Action.SetAppStorage.Args.UsageDetails,
 * using a Long adapter taken from the given Moshi instance. fromJson walks the object's names,
 * keeps the one known field and discards the rest, then builds the object. toJson writes that
 * single field back.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Action_SetAppStorage_Args_UsageDetailsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Action.SetAppStorage.Args.UsageDetails>() {
  private val options: JsonReader.Options = JsonReader.Options.of("systemFree")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(),
      "systemFree")

  override fun fromJson(reader: JsonReader): Action.SetAppStorage.Args.UsageDetails {
    var systemFree: Long? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns 0 for systemFree and -1 for any other name. An explicit JSON null for
      // systemFree throws instead of leaving the field unset.
      when (reader.selectName(options)) {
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
    // Absence is checked only after the whole object has been consumed, so {} fails here with a
    // missing-property error.
    return Action.SetAppStorage.Args.UsageDetails(
        systemFree = systemFree ?: throw Util.missingProperty("systemFree", "systemFree", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Action.SetAppStorage.Args.UsageDetails?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("systemFree")
    longAdapter.toJson(writer, value_.systemFree)
    writer.endObject()
  }

  override fun toString(): String = buildString(60) {
      append("GeneratedJsonAdapter(").append("Action.SetAppStorage.Args.UsageDetails").append(')')
    }
}
