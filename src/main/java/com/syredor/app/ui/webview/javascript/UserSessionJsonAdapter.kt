/*
 * Converts a UserSession to and from a JSON object with one "session" key, and hands the nested
 * value to Moshi's SessionObject adapter. Reading skips unknown keys but throws if "session" is
 * absent or null. Writing rejects a null UserSession.
 */
package com.syredor.app.ui.webview.javascript

import com.syredor.jmap.models.core.SessionObject
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonUtil

class UserSessionJsonAdapter(moshi: Moshi) : JsonAdapter<UserSession>() {
  /**
   * For a "session" key, selectName returns index 0 here; any other key returns -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("session")

  private val sessionObjectAdapter: JsonAdapter<SessionObject> =
      moshi.adapter(SessionObject::class.java, emptySet(), "session")

  override fun fromJson(reader: JsonReader): UserSession {
    reader.beginObject()

    var sessionObject: SessionObject? = null

    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If "session" appears more than once, the later value replaces the earlier one; an
        // explicit JSON null throws here.
        0 -> sessionObject = sessionObjectAdapter.fromJson(reader)
            ?: throw JsonUtil.unexpectedNull(
                "session", "session", reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }

    reader.endObject()

    if (sessionObject == null) {
      throw JsonUtil.missingProperty("session", "session", reader)
    }

    return UserSession(sessionObject)
  }

  override fun toJson(writer: JsonWriter, value: UserSession?) {
    value ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

    writer.beginObject()
    writer.name("session")
    sessionObjectAdapter.toJson(writer, value.session)
    writer.endObject()
  }

  override fun toString(): String {
    return buildString(33) { append("GeneratedJsonAdapter(UserSession)") }
  }
}
