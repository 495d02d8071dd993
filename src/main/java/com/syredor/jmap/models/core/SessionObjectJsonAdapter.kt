/*
 * Converts a SessionObject to and from a JSON object with ten named fields, handing each field's
 * value to a typed Moshi adapter built once in the constructor. Reading matches each key against a
 * fixed name table and stores each value in a nullable local. Only after the object closes does it
 * check that every field arrived, and then it builds the SessionObject. Writing emits all ten
 * fields in one fixed order. A JSON null for any field and an absent field both end in an
 * exception, so no field of the result can be null.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util as JsonErrors
import app.lock2.IntentUtils
import app.util.CommonUtils

class SessionObjectJsonAdapter(moshi: Moshi) : JsonAdapter<SessionObject>() {
    /**
     * Positions in this list are the indices selectName returns and that the when branches in
     * fromJson test, so reordering names here means renumbering those branches; for example
     * "apiUrl" is index 6.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("capabilities", "accounts", "isStaff", "signingId", "signingKey", "accessToken", "apiUrl", "username", "userId", "primaryAccounts")
    /**
     * The last argument is the field name Moshi reports in errors; the value type Any leaves the
     * contents of each capability untyped.
     */
    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(IntentUtils.parameterizedType(Map::class.java, String::class.java, Any::class.java), emptySet<Annotation>(), "capabilities")
    private val mapOfStringSessionAccountAdapter: JsonAdapter<Map<String, SessionAccount>> = moshi.adapter(IntentUtils.parameterizedType(Map::class.java, String::class.java, SessionAccount::class.java), emptySet<Annotation>(), "accounts")
    private val booleanAdapter: JsonAdapter<Boolean> = CommonUtils.adapterFor(moshi, Boolean::class.javaPrimitiveType, "isStaff", "adapter(...)")
    /**
     * One instance serves all five String fields that are read and written below, not only
     * signingId.
     */
    private val stringAdapter: JsonAdapter<String> = CommonUtils.adapterFor(moshi, String::class.java, "signingId", "adapter(...)")
    private val userIdAdapter: JsonAdapter<UserId> = CommonUtils.adapterFor(moshi, UserId::class.java, "userId", "adapter(...)")
    private val mapOfStringAccountIdAdapter: JsonAdapter<Map<String, AccountId>> = moshi.adapter(IntentUtils.parameterizedType(Map::class.java, String::class.java, AccountId::class.java), emptySet<Annotation>(), "primaryAccounts")
    override fun toString(): String = CommonUtils.concatWithCapacity(35, "GeneratedJsonAdapter(SessionObject)")

    /**
     * Keys may arrive in any order. If a key repeats, its last value wins, because each branch
     * just overwrites its local. Unknown keys are skipped, so extra fields in the input do not
     * make parsing fail.
     */
    override fun fromJson(reader: JsonReader): SessionObject? {
        var isStaff: Boolean? = null
        reader.beginObject()
        var capabilities: Map<String, Any>? = null
        var signingKey: String? = null
        var accessToken: String? = null
        var apiUrl: String? = null
        var username: String? = null
        var userId: UserId? = null
        var primaryAccounts: Map<String, AccountId>? = null
        var accounts: Map<String, SessionAccount>? = null
        var signingId: String? = null
        while (reader.hasNext()) {
            // selectName yields the key's index in options, or -1 when the key is not listed.
            when (reader.selectName(options)) {
                // unknown name: skip it and its value
                -1 -> {
                    // Both calls are needed: skipName drops the unmatched key and skipValue drops
                    // its whole value, even a nested object or array.
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    capabilities = mapOfStringAnyAdapter.fromJson(reader)
                    // An explicit JSON null is rejected here at once, with the reader's position,
                    // instead of being treated as an absent field.
                    if (capabilities == null) {
                        throw JsonErrors.unexpectedNull("capabilities", "capabilities", reader)
                    }
                }

                1 -> {
                    accounts = mapOfStringSessionAccountAdapter.fromJson(reader)
                    if (accounts == null) {
                        throw JsonErrors.unexpectedNull("accounts", "accounts", reader)
                    }
                }

                2 -> {
                    isStaff = booleanAdapter.fromJson(reader)
                    if (isStaff == null) {
                        throw JsonErrors.unexpectedNull("isStaff", "isStaff", reader)
                    }
                }

                3 -> {
                    signingId = stringAdapter.fromJson(reader)
                    if (signingId == null) {
                        throw JsonErrors.unexpectedNull("signingId", "signingId", reader)
                    }
                }

                4 -> {
                    signingKey = stringAdapter.fromJson(reader)
                    if (signingKey == null) {
                        throw JsonErrors.unexpectedNull("signingKey", "signingKey", reader)
                    }
                }

                5 -> {
                    accessToken = stringAdapter.fromJson(reader)
                    if (accessToken == null) {
                        throw JsonErrors.unexpectedNull("accessToken", "accessToken", reader)
                    }
                }

                6 -> {
                    apiUrl = stringAdapter.fromJson(reader)
                    if (apiUrl == null) {
                        throw JsonErrors.unexpectedNull("apiUrl", "apiUrl", reader)
                    }
                }

                7 -> {
                    username = stringAdapter.fromJson(reader)
                    if (username == null) {
                        throw JsonErrors.unexpectedNull("username", "username", reader)
                    }
                }

                8 -> {
                    userId = userIdAdapter.fromJson(reader)
                    if (userId == null) {
                        throw JsonErrors.unexpectedNull("userId", "userId", reader)
                    }
                }

                9 -> {
                    primaryAccounts = mapOfStringAccountIdAdapter.fromJson(reader)
                    if (primaryAccounts == null) {
                        throw JsonErrors.unexpectedNull("primaryAccounts", "primaryAccounts", reader)
                    }
                }
            }
        }
        // Missing-field checks run only after the whole object is consumed, so a field counts as
        // missing only if no key for it appeared anywhere.
        reader.endObject()
        // Checks run in constructor order and the first failure wins: for {"isStaff":true} alone,
        // the error names capabilities, not isStaff.
        if (capabilities == null) {
            throw JsonErrors.missingProperty("capabilities", "capabilities", reader)
        }
        if (accounts == null) {
            throw JsonErrors.missingProperty("accounts", "accounts", reader)
        }
        if (isStaff == null) {
            throw JsonErrors.missingProperty("isStaff", "isStaff", reader)
        } else {
            // Copies the checked value into a non-null Boolean for the constructor call.
            val isStaffValue: Boolean = isStaff
            if (signingId == null) {
                throw JsonErrors.missingProperty("signingId", "signingId", reader)
            }
            if (signingKey == null) {
                throw JsonErrors.missingProperty("signingKey", "signingKey", reader)
            }
            if (accessToken == null) {
                throw JsonErrors.missingProperty("accessToken", "accessToken", reader)
            }
            if (apiUrl == null) {
                throw JsonErrors.missingProperty("apiUrl", "apiUrl", reader)
            }
            // The last three checks are folded into the return expression; any missing one throws
            // before SessionObject is built.
            return if (username == null) {
                throw JsonErrors.missingProperty("username", "username", reader)
            } else if (userId == null) {
                throw JsonErrors.missingProperty("userId", "userId", reader)
            } else if (primaryAccounts == null) {
                throw JsonErrors.missingProperty("primaryAccounts", "primaryAccounts", reader)
            } else SessionObject(
                capabilities,
                accounts,
                isStaffValue,
                signingId,
                signingKey,
                accessToken,
                apiUrl,
                username,
                userId,
                primaryAccounts
            )
        }
    }

    /**
     * Writes every field, with none left out, in the same order as the options table.
     */
    override fun toJson(writer: JsonWriter, value: SessionObject?) {
        // A null top-level value is refused; nullable output needs the nullSafe() wrapper named in
        // the message.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("capabilities")
            mapOfStringAnyAdapter.toJson(writer, value.capabilities)
            writer.name("accounts")
            mapOfStringSessionAccountAdapter.toJson(writer, value.accounts)
            writer.name("isStaff")
            // The primitive isStaff is boxed so the generic Boolean adapter can take it.
            booleanAdapter.toJson(writer, java.lang.Boolean.valueOf(value.isStaff))
            writer.name("signingId")
            stringAdapter.toJson(writer, value.signingId)
            writer.name("signingKey")
            stringAdapter.toJson(writer, value.signingKey)
            writer.name("accessToken")
            stringAdapter.toJson(writer, value.accessToken)
            writer.name("apiUrl")
            stringAdapter.toJson(writer, value.apiUrl)
            writer.name("username")
            stringAdapter.toJson(writer, value.username)
            writer.name("userId")
            userIdAdapter.toJson(writer, value.userId)
            writer.name("primaryAccounts")
            mapOfStringAccountIdAdapter.toJson(writer, value.primaryAccounts)
            writer.endObject()
        }
    }
}
