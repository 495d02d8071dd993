/*
 * Converts PushConfig.Success to and from a JSON object with seven keys: four strings, two
 * booleans and a list of strings. fromJson walks the object once, matching each name by its index
 * in options, skipping unknown names and rejecting explicit nulls. Every key is then required
 * except platform, the only parameter with a default. Bit 2 of mask0 records whether platform was
 * seen and picks between the plain constructor and the reflective defaults constructor, whose
 * lookup is cached in constructorRef. toJson writes all seven keys in declaration order.
 */
package com.syredor.app.ui.webview.javascript

import com.syredor.app.ui.webview.javascript.PushConfig.Success
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util
import com.squareup.moshi.Types as TypeUtils

class PushConfig_SuccessJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<Success>() {
  public override fun toString(): String =
      buildString(40) {
          append("GeneratedJsonAdapter")
          append('(')
          append("PushConfig.Success")
          append(')')
      }

  /**
   * selectName returns a name's position in this list, so the when branches 0 to 6 must follow
   * this order.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("token", "deviceId", "platform", "encryptionKey", "mayPushNotifications",
      "actions", "isPrivacyModeEnabled")

  /**
   * One string adapter serves token, deviceId, platform and encryptionKey, just as booleanAdapter
   * serves both boolean keys.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "mayPushNotifications")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(TypeUtils.newParameterizedType(List::class.java, String::class.java), emptySet(), "actions")

  /**
   * Volatile so that a constructor cached by one thread is visible to others without locking.
   */
  @Volatile
  private var constructorRef: Constructor<Success>? = null

  public override fun fromJson(reader: JsonReader): Success {
    var token: String? = null
    var deviceId: String? = null
    var platform: String? = null
    var encryptionKey: String? = null
    var mayPushNotifications: Boolean? = null
    var actions: List<String>? = null
    var isPrivacyModeEnabled: Boolean? = null
    // Each bit stands for one constructor parameter by position; starting at -1 marks every
    // parameter as not yet supplied, and only platform ever clears its bit.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("token", "token",
              reader)
        }
        1 -> {
          deviceId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceId",
              "deviceId", reader)
        }
        2 -> {
          platform = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("platform",
              "platform", reader)

                // Clears bit 2, platform's position, so 0xffffffff becomes 0xfffffffb.
                mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          encryptionKey = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("encryptionKey",
              "encryptionKey", reader)
        }
        4 -> {
          mayPushNotifications = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "mayPushNotifications", "mayPushNotifications", reader)
        }
        5 -> {
          actions = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("actions",
              "actions", reader)
        }
        6 -> {
          isPrivacyModeEnabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
              "isPrivacyModeEnabled", "isPrivacyModeEnabled", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Either branch throws missingProperty, naming the key, for any other absent key; which branch
    // runs depends on platform alone.
    if (mask0 == 0xFFFFFFFB.toInt()) {
      // All parameters with default values are present, so we can use the already resolved
      // defaults provided by Kotlin.
      return Success(
        token = token ?: throw Util.missingProperty("token", "token", reader),
        deviceId = deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
        platform = platform!!,
        encryptionKey = encryptionKey ?: throw Util.missingProperty("encryptionKey",
            "encryptionKey", reader),
        mayPushNotifications =
            mayPushNotifications ?: throw Util.missingProperty("mayPushNotifications",
            "mayPushNotifications", reader),
        actions = actions ?: throw Util.missingProperty("actions", "actions", reader),
        isPrivacyModeEnabled =
            isPrivacyModeEnabled ?: throw Util.missingProperty("isPrivacyModeEnabled",
            "isPrivacyModeEnabled", reader)
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor, which skips defaulted values.
      @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
      val localConstructorRef = constructorRef
      // The signature lists the seven parameters in order, then the int mask and the
      // DefaultConstructorMarker that Kotlin appends to its synthetic defaults constructor.
      val constructor: Constructor<Success> = localConstructorRef ?:
          Success::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          List::class.java, Boolean::class.javaPrimitiveType, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        constructorRef = it
      }
      // With no platform key, platform is null and mask0 stays -1, so bit 2 is still set and tells
      // the constructor to compute platform's default.
      return constructor.newInstance(
      token ?: throw Util.missingProperty("token", "token", reader),
      deviceId ?: throw Util.missingProperty("deviceId", "deviceId", reader),
      platform,
      encryptionKey ?: throw Util.missingProperty("encryptionKey", "encryptionKey", reader),
      mayPushNotifications ?: throw Util.missingProperty("mayPushNotifications",
          "mayPushNotifications", reader),
      actions ?: throw Util.missingProperty("actions", "actions", reader),
      isPrivacyModeEnabled ?: throw Util.missingProperty("isPrivacyModeEnabled",
          "isPrivacyModeEnabled", reader),
      mask0,
      null
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: Success?) {
    // Null is rejected rather than written as JSON null; nullable values need the nullSafe wrapper
    // the message names.
    if (value_ == null) {
      throw NullPointerException(
          "value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("token")
    stringAdapter.toJson(writer, value_.token)
    writer.name("deviceId")
    stringAdapter.toJson(writer, value_.deviceId)
    writer.name("platform")
    stringAdapter.toJson(writer, value_.platform)
    writer.name("encryptionKey")
    stringAdapter.toJson(writer, value_.encryptionKey)
    writer.name("mayPushNotifications")
    booleanAdapter.toJson(writer, value_.mayPushNotifications)
    writer.name("actions")
    listOfStringAdapter.toJson(writer, value_.actions)
    writer.name("isPrivacyModeEnabled")
    booleanAdapter.toJson(writer, value_.isPrivacyModeEnabled)
    writer.endObject()
  }
}
