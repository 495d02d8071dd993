/*
 * Converts Session objects to and from JSON objects with Moshi. Each property goes through a
 * per-type adapter that is taken from the Moshi instance when this adapter is built. fromJson
 * matches keys by index against a fixed name table and holds each value in a nullable local. It
 * builds the Session only after the whole object has been read, so key order in the JSON does not
 * matter. Every property except jmapCapabilities must be present and non-null. toJson writes all
 * ten keys in one fixed order.
 */
package com.syredor.app.data.domain.models

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.JmapCapabilities
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonUtil
import com.squareup.moshi.Types as TypeUtil

public class SessionJsonAdapter(
  moshi: Moshi
) : JsonAdapter<Session>() {
  /**
   * Each position in this list is the index that selectName returns, matching the branches 0 to 9
   * in fromJson, so reordering or inserting a name means renumbering those branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("userId", "accountId", "accounts",
      "isStaff", "signingId", "signingKey", "accessToken", "apiUrl", "username",
      "jmapCapabilities")

  private val userIdAdapter: JsonAdapter<UserId> = moshi.adapter(UserId::class.java, emptySet(),
      "userId")

  private val accountIdAdapter: JsonAdapter<AccountId> = moshi.adapter(AccountId::class.java,
      emptySet(), "accountId")

  private val listOfSessionAccountAdapter: JsonAdapter<List<SessionAccount>> =
      moshi.adapter(TypeUtil.newParameterizedType(List::class.java, SessionAccount::class.java),
      emptySet(), "accounts")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isStaff")

  /**
   * This one String adapter serves all five string properties (signingId, signingKey, accessToken,
   * apiUrl, username), not only signingId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "signingId")

  /**
   * This is the only adapter whose result is used without a null check, so a JSON null here
   * becomes a null jmapCapabilities.
   */
  private val nullableJmapCapabilitiesAdapter: JsonAdapter<JmapCapabilities?> =
      moshi.adapter(JmapCapabilities::class.java, emptySet(), "jmapCapabilities")

  public override fun toString(): kotlin.String = buildString(29) { append("GeneratedJsonAdapter(").append("Session").append(')') }

  public override fun fromJson(reader: JsonReader): Session {
    reader.beginObject()
    // Null in these locals means the key has not been seen yet; if a key appears twice, the later
    // value overwrites the earlier one.
    var userId: UserId? = null
    var accountId: AccountId? = null
    var accounts: kotlin.collections.List<SessionAccount>? = null
    var isStaff: kotlin.Boolean? = null
    var signingId: kotlin.String? = null
    var signingKey: kotlin.String? = null
    var accessToken: kotlin.String? = null
    var apiUrl: kotlin.String? = null
    var username: kotlin.String? = null
    var jmapCapabilities: JmapCapabilities? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are dropped together with their whole value, so extra server fields do
          // not fail the parse.
          reader.skipName()
          reader.skipValue()
        }
        // An explicit JSON null on a required key fails here with unexpectedNull, unlike an absent
        // key, which fails later with missingProperty.
        0 -> userId = userIdAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("userId",
            "userId", reader)
        1 -> accountId = accountIdAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("accountId",
            "accountId", reader)
        2 -> accounts = listOfSessionAccountAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("accounts",
            "accounts", reader)
        3 -> isStaff = booleanAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("isStaff", "isStaff",
            reader)
        4 -> signingId = stringAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("signingId",
            "signingId", reader)
        5 -> signingKey = stringAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("signingKey",
            "signingKey", reader)
        6 -> accessToken = stringAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("accessToken",
            "accessToken", reader)
        7 -> apiUrl = stringAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("apiUrl", "apiUrl",
            reader)
        8 -> username = stringAdapter.fromJson(reader) ?: throw JsonUtil.unexpectedNull("username", "username",
            reader)
        // Both an absent key and an explicit null leave jmapCapabilities null.
        9 -> jmapCapabilities = nullableJmapCapabilitiesAdapter.fromJson(reader)
        else -> {}
      }
    }
    reader.endObject()
    // Required properties are checked in argument order, so for input holding only userId the
    // error names accountId.
    return Session(
      userId = userId ?: throw JsonUtil.missingProperty("userId", "userId", reader),
      accountId = accountId ?: throw JsonUtil.missingProperty("accountId", "accountId", reader),
      accounts = accounts ?: throw JsonUtil.missingProperty("accounts", "accounts", reader),
      isStaff = isStaff ?: throw JsonUtil.missingProperty("isStaff", "isStaff", reader),
      signingId = signingId ?: throw JsonUtil.missingProperty("signingId", "signingId", reader),
      signingKey = signingKey ?: throw JsonUtil.missingProperty("signingKey", "signingKey", reader),
      accessToken = accessToken ?: throw JsonUtil.missingProperty("accessToken", "accessToken", reader),
      apiUrl = apiUrl ?: throw JsonUtil.missingProperty("apiUrl", "apiUrl", reader),
      username = username ?: throw JsonUtil.missingProperty("username", "username", reader),
      jmapCapabilities = jmapCapabilities,
    )
  }

  /**
   * A null Session is rejected, so callers that need to write null must use the nullSafe wrapper.
   */
  public override fun toJson(writer: JsonWriter, value_: Session?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("userId")
    userIdAdapter.toJson(writer, value_.userId)
    writer.name("accountId")
    accountIdAdapter.toJson(writer, value_.accountId)
    writer.name("accounts")
    listOfSessionAccountAdapter.toJson(writer, value_.accounts)
    writer.name("isStaff")
    booleanAdapter.toJson(writer, value_.isStaff)
    writer.name("signingId")
    stringAdapter.toJson(writer, value_.signingId)
    writer.name("signingKey")
    stringAdapter.toJson(writer, value_.signingKey)
    writer.name("accessToken")
    stringAdapter.toJson(writer, value_.accessToken)
    writer.name("apiUrl")
    stringAdapter.toJson(writer, value_.apiUrl)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    // The jmapCapabilities key is written even when its value is null; the null goes straight to
    // the nullable adapter.
    writer.name("jmapCapabilities")
    nullableJmapCapabilitiesAdapter.toJson(writer, value_.jmapCapabilities)
    writer.endObject()
  }
}
