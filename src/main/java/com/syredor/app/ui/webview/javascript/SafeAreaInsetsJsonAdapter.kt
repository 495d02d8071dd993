/*
 * Reads and writes SafeAreaInsets as a JSON object of four string-valued keys, one per edge.
 * fromJson collects each known key into a nullable local and skips unknown keys. It throws when a
 * key holds null or, after the object closes, when any of the four is missing. No parameter has a
 * default, so there is no mask and the constructor is called directly. toJson writes the keys in
 * top, right, bottom, left order.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class SafeAreaInsetsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SafeAreaInsets>() {
  public override fun toString(): String =
      buildString(36) {
          append("GeneratedJsonAdapter")
          append('(')
          append("SafeAreaInsets")
          append(')')
      }

  /**
   * selectName returns a name's position in this list, so the when branches 0 to 3 must follow
   * this order.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("safeAreaInsetTop", "safeAreaInsetRight", "safeAreaInsetBottom",
      "safeAreaInsetLeft")

  /**
   * One string adapter is shared by all four keys; the values stay strings and are never parsed as
   * numbers.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "safeAreaInsetTop")

  public override fun fromJson(reader: JsonReader): SafeAreaInsets {
    var safeAreaInsetTop: String? = null
    var safeAreaInsetRight: String? = null
    var safeAreaInsetBottom: String? = null
    var safeAreaInsetLeft: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          safeAreaInsetTop = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("safeAreaInsetTop", "safeAreaInsetTop", reader)
        }
        1 -> {
          safeAreaInsetRight = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("safeAreaInsetRight", "safeAreaInsetRight", reader)
        }
        2 -> {
          safeAreaInsetBottom = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("safeAreaInsetBottom", "safeAreaInsetBottom", reader)
        }
        3 -> {
          safeAreaInsetLeft = stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("safeAreaInsetLeft", "safeAreaInsetLeft", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    // The object is closed before the checks, so a missing key is reported only after the whole
    // object is consumed. For example, an object holding only safeAreaInsetTop fails on
    // safeAreaInsetRight, the first null in argument order.
    reader.endObject()
    return SafeAreaInsets(
        safeAreaInsetTop = safeAreaInsetTop ?: throw Util.missingProperty("safeAreaInsetTop",
            "safeAreaInsetTop", reader),
        safeAreaInsetRight = safeAreaInsetRight ?: throw Util.missingProperty("safeAreaInsetRight",
            "safeAreaInsetRight", reader),
        safeAreaInsetBottom = safeAreaInsetBottom ?: throw Util.missingProperty("safeAreaInsetBottom",
            "safeAreaInsetBottom", reader),
        safeAreaInsetLeft = safeAreaInsetLeft ?: throw Util.missingProperty("safeAreaInsetLeft",
            "safeAreaInsetLeft", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: SafeAreaInsets?) {
    // Null is rejected rather than written as JSON null; callers must wrap the adapter with
    // nullSafe.
    if (value_ == null) {
      throw NullPointerException(
          "value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("safeAreaInsetTop")
    stringAdapter.toJson(writer, value_.safeAreaInsetTop)
    writer.name("safeAreaInsetRight")
    stringAdapter.toJson(writer, value_.safeAreaInsetRight)
    writer.name("safeAreaInsetBottom")
    stringAdapter.toJson(writer, value_.safeAreaInsetBottom)
    writer.name("safeAreaInsetLeft")
    stringAdapter.toJson(writer, value_.safeAreaInsetLeft)
    writer.endObject()
  }
}
