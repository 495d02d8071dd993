/*
 * Reads and writes Action.SetSafeArea.Args as a JSON object of four inset values, all handled as
 * strings through one shared String adapter. fromJson matches each name against a fixed option
 * table, stores each value in a local and skips names it does not know. It constructs Args only
 * after the object closes. toJson emits the four names in a fixed order: top, right, bottom, left.
 * A missing field or an explicit null makes decoding fail, and a null Args makes encoding fail.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class Action_SetSafeArea_ArgsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Action.SetSafeArea.Args>() {
  /**
   * The positions in this list are the branch numbers in fromJson: 0 top, 1 right, 2 bottom, 3
   * left. Reordering this list requires reordering those branches to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("safeAreaInsetTop", "safeAreaInsetRight",
      "safeAreaInsetBottom", "safeAreaInsetLeft")

  /**
   * One adapter serves all four fields because each has the same String type.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "safeAreaInsetTop")

  override fun fromJson(reader: JsonReader): Action.SetSafeArea.Args {
    var safeAreaInsetTop: String? = null
    var safeAreaInsetRight: String? = null
    var safeAreaInsetBottom: String? = null
    var safeAreaInsetLeft: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> safeAreaInsetTop = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("safeAreaInsetTop", "safeAreaInsetTop", reader)
        1 -> safeAreaInsetRight = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("safeAreaInsetRight", "safeAreaInsetRight", reader)
        2 -> safeAreaInsetBottom = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("safeAreaInsetBottom", "safeAreaInsetBottom", reader)
        3 -> safeAreaInsetLeft = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("safeAreaInsetLeft", "safeAreaInsetLeft", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each of the four fields is required, and they are checked in argument order. For example,
    // {"safeAreaInsetTop":"0"} on its own fails on safeAreaInsetRight, the first absent field
    // checked.
    return Action.SetSafeArea.Args(
        safeAreaInsetTop = safeAreaInsetTop ?: throw Util.missingProperty("safeAreaInsetTop", "safeAreaInsetTop",
            reader),
        safeAreaInsetRight = safeAreaInsetRight ?: throw Util.missingProperty("safeAreaInsetRight",
            "safeAreaInsetRight", reader),
        safeAreaInsetBottom = safeAreaInsetBottom ?: throw Util.missingProperty("safeAreaInsetBottom",
            "safeAreaInsetBottom", reader),
        safeAreaInsetLeft = safeAreaInsetLeft ?: throw Util.missingProperty("safeAreaInsetLeft", "safeAreaInsetLeft",
            reader)
    )
  }

  /**
   * Null must be handled by a nullSafe() wrapper, because this method always expects a value.
   */
  override fun toJson(writer: JsonWriter, value_: Action.SetSafeArea.Args?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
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

  override fun toString(): String = buildString(45) {
      append("GeneratedJsonAdapter(").append("Action.SetSafeArea.Args").append(')')
    }
}
