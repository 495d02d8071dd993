/*
 * Reads and writes a PushConfig.PermissionDenied as a JSON object with one boolean key,
 * mayPushNotifications. fromJson keeps the value in a local and records in a bit mask whether the
 * key was seen. If it was, the adapter calls the normal constructor. If it was not, it calls
 * Kotlin's synthetic defaults constructor, which is looked up once by reflection and cached.
 * toJson always writes the key.
 */
package com.syredor.app.ui.webview.javascript

import com.syredor.app.ui.webview.javascript.PushConfig.PermissionDenied
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

class PushConfig_PermissionDeniedJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PermissionDenied>() {
  public override fun toString(): String =
      buildString(49) {
          append("GeneratedJsonAdapter")
          append('(')
          append("PushConfig.PermissionDenied")
          append(')')
      }

  private val options: JsonReader.Options = JsonReader.Options.of("mayPushNotifications")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "mayPushNotifications")

  @Volatile
  private var constructorRef: Constructor<PermissionDenied>? = null

  public override fun fromJson(reader: JsonReader): PermissionDenied {
    // If the key never appears, this false is still passed along, but bit 0 of the mask makes the
    // defaults constructor use the declared default instead.
    var mayPushNotifications: Boolean? = false
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> { mayPushNotifications = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "mayPushNotifications", "mayPushNotifications", reader)

                // Clears bit 0, marking the first constructor parameter as supplied, so -1
                // (0xffffffff) becomes 0xfffffffe; a JSON null has already thrown before this
                // line.
                mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // All bits set except bit 0 means the key was read, so no default is needed and the plain
    // constructor is enough.
    if (mask0 == 0xfffffffe.toInt()) {
      return PermissionDenied(
        mayPushNotifications = mayPushNotifications!!
      )
    } else {
      // Copying the volatile field into a local reads it once; with no lock, concurrent first
      // calls may each do the same reflective lookup.
      val localConstructorRef = constructorRef
      val constructor: Constructor<PermissionDenied> =
          localConstructorRef ?: PermissionDenied::class.java.getDeclaredConstructor(Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it
      }
      return constructor.newInstance(
      mayPushNotifications,
      mask0,
      null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: PermissionDenied?) {
    if (value_ == null) {
      throw NullPointerException(
          "value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mayPushNotifications")
    booleanAdapter.toJson(writer, value_.mayPushNotifications)
    writer.endObject()
  }
}
