/*
 * Converts BadgeCount to and from a JSON object with a single "badge" key. If badge is present,
 * fromJson calls the ordinary constructor. If it is absent, fromJson calls, through reflection,
 * the constructor that also takes a bitmask and a marker, so the class default applies. That
 * constructor is looked up once and then reused from a volatile field.
 */
package com.syredor.app.data.domain.notifications

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util as JsonUtil

public class BadgeCountJsonAdapter(
  moshi: Moshi
) : JsonAdapter<BadgeCount>() {
  /**
   * Volatile makes a constructor stored by one thread visible to others; threads racing on the
   * first lookup each store the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<BadgeCount>? = null

  private val options: JsonReader.Options = JsonReader.Options.of("badge")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "badge")

  public override fun toString(): kotlin.String = buildString(32) {
      append("GeneratedJsonAdapter(").append("BadgeCount").append(')') }

  public override fun fromJson(reader: JsonReader): BadgeCount {
    // Starts at 0 only as a placeholder; when the key is absent, the mask makes the constructor
    // ignore it.
    var badge: kotlin.Int? = 0
    reader.beginObject()
    // Each cleared bit marks a property that was present in the JSON.
    var mask0 = -1
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          badge = intAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("badge", "badge", reader)
          // -2 is -1 with bit 0 cleared, which marks the first constructor parameter, badge, as
          // supplied.
          mask0 = -2
        }
      }
    }
    reader.endObject()
    // For input {"badge":3}, mask0 is -2 and BadgeCount(3) is returned; for input {}, mask0 stays
    // -1 and the reflective path runs.
    if (mask0 == -2) {
      return BadgeCount(
        badge = badge!!,
      )
    }
    // Missing properties fall back to their defaults through the synthetic constructor.
    val localConstructor: Constructor<BadgeCount> = this.constructorRef
        ?: BadgeCount::class.java.getDeclaredConstructor(Int::class.javaPrimitiveType,
        Int::class.javaPrimitiveType, JsonUtil.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The arguments are the placeholder badge, the mask with bit 0 still set (so the default 0 is
    // used), and null for the marker parameter.
    return localConstructor.newInstance(badge, mask0, null)
  }

  public override fun toJson(writer: JsonWriter, value_: BadgeCount?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("badge")
    intAdapter.toJson(writer, value_.badge)
    writer.endObject()
  }
}
