/*
 * Converts AppStorage to and from JSON. Quota and usage go through a Long adapter, usageDetails
 * through the AppStorageUsageDetails adapter, and the flag through a Boolean adapter. fromJson
 * collects the fields into locals and records in mask0 whether isAppStorage appeared. It then
 * calls the constructor directly, or, when the flag was absent, calls the defaults constructor so
 * that isAppStorage takes its declared default of true. toJson always writes all four fields,
 * including the flag.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class AppStorageJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<AppStorage>() {
  private val options: JsonReader.Options = JsonReader.Options.of("quota", "usage", "usageDetails", "isAppStorage")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType!!, emptySet(), "quota")

  private val appStorageUsageDetailsAdapter: JsonAdapter<AppStorageUsageDetails> =
      moshi.adapter(AppStorageUsageDetails::class.java, emptySet(), "usageDetails")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(),
      "isAppStorage")

  /**
   * Caches the defaults constructor, which is looked up on the first decode that lacks
   * isAppStorage. It is volatile so that a reference stored by one thread is visible to the
   * others.
   */
  @Volatile
  private var constructorRef: Constructor<AppStorage>? = null

  override fun fromJson(reader: JsonReader): AppStorage? {
    var quota: Long? = null
    var usage: Long? = null
    var usageDetails: AppStorageUsageDetails? = null
    // False is only a placeholder here. When the flag is absent, the defaults constructor ignores
    // this argument because its mask bit is still set.
    var isAppStorage_: Boolean? = false
    // With every bit set, every defaultable parameter uses its default. Bit 3 belongs to
    // isAppStorage, the fourth constructor parameter.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> quota = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quota", "quota", reader)
        1 -> usage = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usage", "usage", reader)
        2 -> usageDetails = appStorageUsageDetailsAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("usageDetails", "usageDetails", reader)
        3 -> {
          isAppStorage_ = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isAppStorage", "isAppStorage",
              reader)
          // Clears the defaults-mask bit of isAppStorage, since it was read
          mask0 = 0xfffffff7.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"quota":10,"usage":4,"usageDetails":{"systemFree":2}} leaves mask0 at -1, takes
    // the reflective branch and yields isAppStorage true. Adding "isAppStorage":false makes mask0
    // 0xfffffff7, which takes this direct branch.
    if (mask0 == 0xfffffff7.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return AppStorage(
          quota = quota ?: throw Util.missingProperty("quota", "quota", reader),
          usage = usage ?: throw Util.missingProperty("usage", "usage", reader),
          usageDetails = usageDetails ?: throw Util.missingProperty("usageDetails", "usageDetails", reader),
          isAppStorage = isAppStorage_!!
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<AppStorage> = this.constructorRef ?: AppStorage::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType, Long::class.javaPrimitiveType, AppStorageUsageDetails::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // The arguments follow the defaults constructor's signature: the four fields, then the mask,
      // then null for the marker parameter.
      return localConstructor.newInstance(
          quota ?: throw Util.missingProperty("quota", "quota", reader),
          usage ?: throw Util.missingProperty("usage", "usage", reader),
          usageDetails ?: throw Util.missingProperty("usageDetails", "usageDetails", reader),
          isAppStorage_,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: AppStorage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("quota")
    longAdapter.toJson(writer, value_.quota)
    writer.name("usage")
    longAdapter.toJson(writer, value_.usage)
    writer.name("usageDetails")
    appStorageUsageDetailsAdapter.toJson(writer, value_.usageDetails)
    writer.name("isAppStorage")
    booleanAdapter.toJson(writer, value_.isAppStorage)
    writer.endObject()
  }

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("AppStorage").append(')')
    }
}
