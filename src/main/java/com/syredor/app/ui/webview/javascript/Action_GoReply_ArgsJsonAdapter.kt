/*
 * Converts between a JSON object and Action.GoReply.Args, whose two fields are both required.
 * Moshi supplies the adapters that read and write the accountId and emailId values themselves.
 * fromJson reads the object in one pass and builds the Args only after the closing brace. toJson
 * writes the same two keys, so its output can be read back by fromJson.
 */
package com.syredor.app.ui.webview.javascript

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

internal class Action_GoReply_ArgsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Action.GoReply.Args>() {
    /**
     * The order of the names fixes the indices that selectName returns below: 0 for accountId and
     * 1 for emailId.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "accountId", "emailId")

    private val accountIdAdapter: JsonAdapter<AccountId> =
            moshi.adapter(AccountId::class.java, emptySet(), "accountId")

    private val emailIdAdapter: JsonAdapter<EmailId> =
            moshi.adapter(EmailId::class.java, emptySet(), "emailId")

    override fun fromJson(reader: JsonReader): Action.GoReply.Args {
        var accountId: AccountId? = null
        var emailId: EmailId? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // If a key appears twice, the later value overwrites the earlier one. A JSON null for
            // either field throws at once instead of being stored.
            when (reader.selectName(options)) {
                0 -> accountId = accountIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "accountId", "accountId", reader)
                1 -> emailId = emailIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "emailId", "emailId", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked only after endObject. accountId is checked first, so if both
        // fields are absent the error names accountId.
        return Action.GoReply.Args(
                accountId = accountId ?: throw Util.missingProperty("accountId", "accountId",
                        reader),
                emailId = emailId ?: throw Util.missingProperty("emailId", "emailId", reader)
        )
    }

    /**
     * A null value is rejected here rather than written as JSON null, so callers that need null
     * must wrap the adapter with nullSafe().
     */
    override fun toJson(writer: JsonWriter, value_: Action.GoReply.Args?) {
        if (value_ == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accountId")
        accountIdAdapter.toJson(writer, value_.accountId)
        writer.name("emailId")
        emailIdAdapter.toJson(writer, value_.emailId)
        writer.endObject()
    }

    /**
     * The capacity of 41 fits the label it builds, "GeneratedJsonAdapter(Action.GoReply.Args)".
     */
    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("Action.GoReply.Args").append(')')
        }
}
