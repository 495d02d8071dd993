/*
 * Converts Action.GoMessage.Args to and from a JSON object with the keys "accountId", "emailId",
 * "threadId" and "mailboxIds". accountId, emailId and mailboxIds are required and non-null, while
 * threadId may be null or missing. AccountId, EmailId and ThreadId are read and written through
 * whatever adapters the given Moshi instance supplies, so their JSON form is decided there, not
 * here. mailboxIds is decoded as an object that maps strings to booleans.
 */
package com.syredor.app.ui.webview.javascript

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.ThreadId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import kotlin.collections.emptySet

class Action_GoMessage_ArgsJsonAdapter(moshi: Moshi) : JsonAdapter<Action.GoMessage.Args>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("accountId", "emailId", "threadId", "mailboxIds")

    /**
     * Looked up in the constructor, so a failure to find or build this adapter surfaces when this
     * class is created, not on the first parse.
     */
    private val accountIdAdapter: JsonAdapter<AccountId> =
        moshi.adapter(AccountId::class.java, emptySet(), "accountId")

    private val emailIdAdapter: JsonAdapter<EmailId> =
        moshi.adapter(EmailId::class.java, emptySet(), "emailId")

    private val nullableThreadIdAdapter: JsonAdapter<ThreadId?> =
        moshi.adapter(ThreadId::class.java, emptySet(), "threadId")

    /**
     * javaObjectType is needed so that the map's value type is the boxed java.lang.Boolean,
     * because a primitive type cannot be a generic argument.
     */
    private val mapOfStringBooleanAdapter: JsonAdapter<Map<String, Boolean>> =
        moshi.adapter(
            Types.newParameterizedType(Map::class.java, String::class.java, Boolean::class.javaObjectType),
            emptySet(), "mailboxIds")

    override fun fromJson(reader: JsonReader): Action.GoMessage.Args? {
        reader.beginObject()
        var accountId: AccountId? = null

        var emailId: EmailId? = null

        var threadId: ThreadId? = null

        var mailboxIds: Map<String, Boolean>? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> accountId = accountIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("accountId", "accountId", reader)

                1 -> emailId = emailIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("emailId", "emailId", reader)

                // There is no null check here. An explicit null or an absent "threadId" leaves
                // threadId null, and a later duplicate key can overwrite an earlier value with
                // null.
                2 -> threadId = nullableThreadIdAdapter.fromJson(reader)

                // An empty object is accepted as an empty map. Only a null for the whole field is
                // rejected.
                3 -> mailboxIds = mapOfStringBooleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mailboxIds", "mailboxIds", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }


        reader.endObject()
        // threadId passes through unchecked. The three required fields are checked in the order
        // accountId, emailId, mailboxIds, and the first one missing throws.
        return Action.GoMessage.Args(
            accountId = accountId
                ?: throw Util.missingProperty("accountId", "accountId", reader),
            emailId = emailId ?: throw Util.missingProperty("emailId", "emailId", reader),
            threadId = threadId,
            mailboxIds = mailboxIds
                ?: throw Util.missingProperty("mailboxIds", "mailboxIds", reader))
    }

    /**
     * threadId is written even when null. Whether it appears as JSON null or is dropped depends on
     * the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: Action.GoMessage.Args?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("accountId")
        accountIdAdapter.toJson(writer, value_.accountId)

        writer.name("emailId")
        emailIdAdapter.toJson(writer, value_.emailId)

        writer.name("threadId")
        nullableThreadIdAdapter.toJson(writer, value_.threadId)

        writer.name("mailboxIds")
        mapOfStringBooleanAdapter.toJson(writer, value_.mailboxIds)

        writer.endObject()
    }

    override fun toString(): String = buildString(43) {
        append("GeneratedJsonAdapter(").append("Action.GoMessage.Args").append(')')
    }
}
