/*
 * Converts Email values to and from JSON objects with Moshi. Each field goes through a sub-adapter
 * that is fetched once from the Moshi instance at construction. Reading takes the object's keys in
 * any order and matches them against a fixed name table into local variables. After the closing
 * brace it checks the required fields and builds the Email. Writing emits all nine keys in one
 * fixed order, with the Kotlin property type stored under the JSON key "@type".
 */
package com.syredor.app.data.domain.notifications

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.EmailKeywords
import com.syredor.jmap.models.email.MailboxId
import com.syredor.jmap.models.email.ThreadId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class EmailJsonAdapter(moshi: Moshi) : JsonAdapter<Email>() {
    /**
     * Positions in this list are the indexes selectName returns, so the when branches in fromJson
     * depend on this order; inserting a name shifts every later branch.
     */
    private val options = JsonReader.Options.of("@type", "from", "subject", "preview", "accountId", "emailId",
        "threadId", "mailboxIds", "keywords")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "type")
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, setOf(), "from")
    private val accountIdAdapter: JsonAdapter<AccountId> = moshi.adapter(AccountId::class.java, setOf(), "accountId")
    private val emailIdAdapter: JsonAdapter<EmailId> = moshi.adapter(EmailId::class.java, setOf(), "emailId")
    private val nullableThreadIdAdapter: JsonAdapter<ThreadId> = moshi.adapter(ThreadId::class.java, setOf(),
        "threadId")
    /**
     * Boolean::class.javaObjectType gives the boxed java.lang.Boolean, because a map's type
     * arguments must be reference types, not the primitive boolean.
     */
    private val mapOfMailboxIdBooleanAdapter: JsonAdapter<Map<MailboxId, Boolean>> = moshi.adapter(Types.newParameterizedType(Map::class.java, MailboxId::class.java, Boolean::class.javaObjectType), setOf(), "mailboxIds")
    private val emailKeywordsAdapter: JsonAdapter<EmailKeywords> = moshi.adapter(EmailKeywords::class.java, setOf(),
        "keywords")

    override fun fromJson(reader: JsonReader): Email {
        var type: String? = null
        var from: String? = null
        var subject: String? = null
        var preview: String? = null
        var accountId: AccountId? = null
        var emailId: EmailId? = null
        var threadId: ThreadId? = null
        var mailboxIds: Map<MailboxId, Boolean>? = null
        var keywords: EmailKeywords? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // An unknown key returns -1 and is skipped along with its value; a repeated known key
            // overwrites the earlier value.
            when (reader.selectName(options)) {
                0 -> {
                    type = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "@type", reader)
                }
                // from, subject and threadId may be JSON null or absent and then stay null in the
                // result, while the other branches throw at once on an explicit null.
                1 -> from = nullableStringAdapter.fromJson(reader)
                2 -> subject = nullableStringAdapter.fromJson(reader)
                3 -> preview = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("preview", "preview", reader)
                4 -> accountId = accountIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("accountId", "accountId", reader)
                5 -> emailId = emailIdAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("emailId", "emailId", reader)
                6 -> threadId = nullableThreadIdAdapter.fromJson(reader)
                7 -> mailboxIds = mapOfMailboxIdBooleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("mailboxIds", "mailboxIds", reader)
                8 -> keywords = emailKeywordsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("keywords",
                    "keywords", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // Absent required keys are detected only here, after the whole object is read, and in this
        // order; for example, an object lacking both preview and keywords reports preview.
        type = type ?: throw Util.missingProperty("type", "@type", reader)
        preview = preview ?: throw Util.missingProperty("preview", "preview", reader)
        accountId = accountId ?: throw Util.missingProperty("accountId", "accountId", reader)
        emailId = emailId ?: throw Util.missingProperty("emailId", "emailId", reader)
        mailboxIds = mailboxIds ?: throw Util.missingProperty("mailboxIds", "mailboxIds", reader)
        keywords = keywords ?: throw Util.missingProperty("keywords", "keywords", reader)
        return Email(type, from, subject, preview, accountId, emailId, threadId, mailboxIds, keywords)
    }

    override fun toJson(writer: JsonWriter, value: Email?) {
        // The adapter never writes null for a whole Email; callers that need that wrap it with
        // nullSafe().
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        writer.name("@type")
        stringAdapter.toJson(writer, value.type)

        // A null from, subject or threadId is passed on as JSON null; whether the key then appears
        // depends on the writer's serializeNulls setting.
        writer.name("from")
        nullableStringAdapter.toJson(writer, value.from)

        writer.name("subject")
        nullableStringAdapter.toJson(writer, value.subject)

        writer.name("preview")
        stringAdapter.toJson(writer, value.preview)

        writer.name("accountId")
        accountIdAdapter.toJson(writer, value.accountId)

        writer.name("emailId")
        emailIdAdapter.toJson(writer, value.emailId)

        writer.name("threadId")
        nullableThreadIdAdapter.toJson(writer, value.threadId)

        writer.name("mailboxIds")
        mapOfMailboxIdBooleanAdapter.toJson(writer, value.mailboxIds)

        writer.name("keywords")
        emailKeywordsAdapter.toJson(writer, value.keywords)
        writer.endObject()
    }

    /**
     * Returns a fixed label; 27 is the builder's starting capacity, which equals the label's
     * length.
     */
    override fun toString(): String = buildString(27) { append("GeneratedJsonAdapter(Email)") }
}
