/*
 * Converts AddressInformation to and from a JSON object for Moshi. Decoding reads keys in any
 * order into local nullable variables, matching names against a fixed options table. It builds the
 * object only after the closing brace, so absent required fields are detected at the end. Encoding
 * writes all eight names in a fixed order, putting JSON null for a null label or isDefault. The
 * three delegate adapters are taken from the Moshi instance once, at construction, and are shared
 * by both directions.
 */
package com.syredor.jmap.models.contacts

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AddressInformationJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AddressInformation>() {
  /**
   * Index order here must match the when branches in fromJson: selectName gives 0 for "type"
   * through 7 for "isDefault", and -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
    "type", "label", "street", "locality", "region", "postcode", "country",
    "isDefault")

  private val stringAdapter: JsonAdapter<String> =
    moshi.adapter(String::class.java, emptySet(), "type")

  /**
   * Used for label only; unlike stringAdapter, it lets a JSON null through as a Kotlin null.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
    moshi.adapter(String::class.java, emptySet(), "label")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
    moshi.adapter(Boolean::class.java, emptySet(), "isDefault")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("AddressInformation").append(')') }

  override fun fromJson(reader: JsonReader): AddressInformation {
    var type: String? = null
    var label: String? = null
    var street: String? = null
    var locality: String? = null
    var region: String? = null
    var postcode: String? = null
    var country: String? = null
    var isDefault: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A required field sent as JSON null fails at once; for example, {"type":null} throws
      // unexpectedNull for type. A required field that never appears fails only later, in the
      // constructor call below.
      when (reader.selectName(options)) {
        0 -> type = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("type", "type", reader)
        1 -> label = nullableStringAdapter.fromJson(reader)
        2 -> street = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("street", "street", reader)
        3 -> locality = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("locality", "locality", reader)
        4 -> region = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("region", "region", reader)
        5 -> postcode = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("postcode", "postcode", reader)
        6 -> country = stringAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("country", "country", reader)
        7 -> isDefault = nullableBooleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An absent label or isDefault becomes null. Each required field still null throws
    // missingProperty, checked in argument order, so type is reported first when several keys are
    // absent.
    return AddressInformation(
        type = type ?: throw Util.missingProperty("type", "type", reader),
        label = label,
        street = street ?: throw Util.missingProperty("street", "street", reader),
        locality = locality ?: throw Util.missingProperty("locality", "locality", reader),
        region = region ?: throw Util.missingProperty("region", "region", reader),
        postcode = postcode ?: throw Util.missingProperty("postcode", "postcode", reader),
        country = country ?: throw Util.missingProperty("country", "country", reader),
        isDefault = isDefault
    )
  }

  /**
   * A null value is rejected rather than written as JSON null; callers needing null support must
   * wrap this adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: AddressInformation?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.name("label")
    nullableStringAdapter.toJson(writer, value.label)
    writer.name("street")
    stringAdapter.toJson(writer, value.street)
    writer.name("locality")
    stringAdapter.toJson(writer, value.locality)
    writer.name("region")
    stringAdapter.toJson(writer, value.region)
    writer.name("postcode")
    stringAdapter.toJson(writer, value.postcode)
    writer.name("country")
    stringAdapter.toJson(writer, value.country)
    writer.name("isDefault")
    nullableBooleanAdapter.toJson(writer, value.isDefault)
    writer.endObject()
  }
}
