/*
 * Reads and writes SessionAccount as a JSON object with four named fields, in the shape of Moshi's
 * generated adapters. fromJson collects each field into a nullable local as it arrives, then
 * checks that all four were present before building the object. toJson writes them back in a fixed
 * order. Both directions share the options table and the two child adapters built once from the
 * Moshi instance.
 */
package com.syredor.app.data.domain.models

import com.syredor.jmap.models.core.AccountId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class SessionAccountJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<SessionAccount>() {
    /**
     * The position of each name here is the case number matched in fromJson, so reordering these
     * names means renumbering those cases.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("accountId", "isPersonal", "isReadOnly", "hasContacts")

    private val accountIdAdapter: JsonAdapter<AccountId> =
        moshi.adapter(AccountId::class.java, emptySet(), "accountId")

    /**
     * One Boolean adapter is reused for all three flag fields, although it is created under the
     * isPersonal name.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
        moshi.adapter(Boolean::class.java, emptySet(), "isPersonal")

    override fun toString(): String = StringBuilder(36).append("GeneratedJsonAdapter(SessionAccount)").toString()

    override fun fromJson(reader: JsonReader): SessionAccount {
        reader.beginObject()
        var accountId: AccountId? = null
        var isPersonal: Boolean? = null
        var isReadOnly: Boolean? = null
        var hasContacts: Boolean? = null
        // Keys may arrive in any order, and if a key repeats, the last value wins.
        while (reader.hasNext()) {
            // selectName gives the name's index in options, or -1 when it is none of the four.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown property: skip both its name and value
                    reader.skipName()
                    reader.skipValue()
                }

                0 -> {
                    // An explicit JSON null for a known field throws here instead of leaving the
                    // local unset.
                    accountId = accountIdAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("accountId", "accountId", reader)
                }

                1 -> isPersonal = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isPersonal", "isPersonal", reader)
                2 -> isReadOnly = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("isReadOnly", "isReadOnly", reader)
                3 ->
                    hasContacts =
                        booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("hasContacts", "hasContacts", reader)
            }
        }
        reader.endObject()
        // A field that never appeared is still null here and raises a missing-property error, so
        // {"accountId":"a1","isPersonal":true} fails on isReadOnly.
        return SessionAccount(
            accountId = accountId ?: throw Util.missingProperty("accountId", "accountId", reader),
            isPersonal = isPersonal ?: throw Util.missingProperty("isPersonal", "isPersonal", reader),
            isReadOnly = isReadOnly ?: throw Util.missingProperty("isReadOnly", "isReadOnly", reader),
            hasContacts = hasContacts ?: throw Util.missingProperty("hasContacts", "hasContacts", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: SessionAccount?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Fields are written in the same order as the options list.
        writer.beginObject()
        writer.name("accountId")
        accountIdAdapter.toJson(writer, value_.accountId)
        writer.name("isPersonal")
        booleanAdapter.toJson(writer, value_.isPersonal)
        writer.name("isReadOnly")
        booleanAdapter.toJson(writer, value_.isReadOnly)
        writer.name("hasContacts")
        booleanAdapter.toJson(writer, value_.hasContacts)
        writer.endObject()
    }
}
