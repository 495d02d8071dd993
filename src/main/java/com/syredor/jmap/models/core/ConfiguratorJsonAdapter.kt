/*
 * Converts a Configurator to and from a JSON object with the keys endpoints and minVersion. The
 * list and map values are handled by adapters taken from the Moshi instance at construction.
 * fromJson reads each known key into a nullable local and skips unknown keys. It builds the
 * Configurator only after the object closes, so a missing or null key fails with a Moshi error
 * naming that key. toJson writes both keys in a fixed order.
 */
package com.syredor.jmap.models.core

import app.lock2.IntentUtils
import app.util.CommonUtils
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors

class ConfiguratorJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Configurator>() {
  /**
   * selectName returns the index in this list, so 0 is endpoints and 1 is minVersion; reordering
   * these names breaks the when below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("endpoints", "minVersion")

  private val listOfEndpointAdapter: JsonAdapter<List<Endpoint>> =
      moshi.adapter(IntentUtils.newParameterizedType(List::class.java, Endpoint::class.java),
      emptySet(), "endpoints")

  /**
   * The values use the boxed Long type because a map's type argument cannot be a primitive.
   */
  private val mapOfStringLongAdapter: JsonAdapter<Map<String, Long>> =
      moshi.adapter(IntentUtils.newParameterizedType(Map::class.java, String::class.java,
      Long::class.javaObjectType), emptySet(), "minVersion")

  override fun toString(): String = CommonUtils.concatWithCapacity(34, "GeneratedJsonAdapter(Configurator)")

  override fun fromJson(reader: JsonReader): Configurator {
    var endpoints0: List<Endpoint>? = null
    var minVersion1: Map<String, Long>? = null

    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 ->
            endpoints0 = listOfEndpointAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("endpoints",
                "endpoints", reader)

        1 ->
            minVersion1 = mapOfStringLongAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("minVersion", "minVersion",
                reader)

        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Each field is checked only here, so key order in the input does not matter.
    return Configurator(
      endpoints = endpoints0 ?: throw JsonErrors.missingProperty("endpoints", "endpoints", reader),
      minVersion = minVersion1 ?: throw JsonErrors.missingProperty("minVersion", "minVersion",
          reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: Configurator?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("endpoints")
    listOfEndpointAdapter.toJson(writer, value_.endpoints)
    writer.name("minVersion")
    mapOfStringLongAdapter.toJson(writer, value_.minVersion)
    writer.endObject()
  }
}
