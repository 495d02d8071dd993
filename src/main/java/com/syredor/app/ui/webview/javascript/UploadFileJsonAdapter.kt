/*
 * Converts between UploadFile and a JSON object with two strings, appFileId and uploadUrl, with
 * one string adapter serving both fields. Reading accepts the names in any order, lets a repeated
 * name overwrite the earlier value and skips unknown names. A null for either field fails at once,
 * while a missing one fails only after the object is closed, with appFileId checked first. Writing
 * emits appFileId, then uploadUrl.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UploadFileJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<UploadFile>() {
  private val options: JsonReader.Options = JsonReader.Options.of("appFileId", "uploadUrl")

  private val stringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "appFileId")

  override fun fromJson(reader: JsonReader): UploadFile? {
    reader.beginObject()
    var appFileId: String? = null
    var uploadUrl: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          appFileId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("appFileId", "appFileId", reader)
        }
        1 -> {
          // Index 1 follows the order in options, so reordering that list would swap these
          // branches.
          uploadUrl = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("uploadUrl", "uploadUrl", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return UploadFile(
        appFileId = appFileId ?: throw Util.missingProperty("appFileId", "appFileId", reader),
        uploadUrl = uploadUrl ?: throw Util.missingProperty("uploadUrl", "uploadUrl", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: UploadFile?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("appFileId")
    stringAdapter.toJson(writer, value.appFileId)
    writer.name("uploadUrl")
    stringAdapter.toJson(writer, value.uploadUrl)
    writer.endObject()
  }

  /**
   * 32 is 21 prefix characters, 10 for UploadFile and the closing parenthesis.
   */
  override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("UploadFile").append(')')
  }
}
