/*
 * Moshi adapter for MailToLink in which every field is optional. fromJson reads each known key
 * into a local and clears one bit of mask0 for each key it sees. If all eight keys were seen it
 * calls the constructor directly; otherwise it passes the mask to a reflectively found
 * default-argument constructor, so fields that were not seen take their declared defaults. toJson
 * names all eight keys in a fixed order.
 */
package com.syredor.app.domain.mailto.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import jsonutil.JsonErrors as AdapterSupport
import app.json.TypeUtils as TypeFactory

/** [JsonAdapter] for [MailToLink]. */
class MailToLinkJsonAdapter(
    moshi: Moshi
) : JsonAdapter<MailToLink>() {
    /**
     * The index in this list equals the bit cleared in mask0: body is bit 0, and so on up to
     * attachments as bit 7.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("body",
			"subject", "to", "cc", "bcc", "mailto", "bodyIsHtml", "attachments")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "body")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType, emptySet(), "bodyIsHtml")

    /**
     * Uses the parameterized List<JsonAttachment> type so that Moshi reads the array with the
     * JsonAttachment adapter.
     */
    private val nullableListOfJsonAttachmentAdapter: JsonAdapter<List<JsonAttachment>?> =
        moshi.adapter(TypeFactory.newParameterizedType(List::class.java, JsonAttachment::class.java), emptySet(), "attachments")

    @Volatile
    private var constructorRef: Constructor<MailToLink>? = null

    override fun fromJson(reader: JsonReader): MailToLink {
        var body: String? = null
        var subject: String? = null
        var to: String? = null
        var cc: String? = null
        var bcc: String? = null
        var mailto: String? = null
        var bodyIsHtml: Boolean? = null
        var attachments: List<JsonAttachment>? = null
        // Starts with all 32 bits set; a low bit that is still set means that parameter was not in
        // the JSON.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // A key present with an explicit null still clears its bit, so the null is
                    // kept as given rather than replaced by the default.
                    body = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()

                }
                1 -> {
                    subject = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()

                }
                2 -> {
                    to = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()

                }
                3 -> {
                    cc = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()

                }
                4 -> {
                    bcc = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffef.toInt()

                }
                5 -> {
                    mailto = this.nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffdf.toInt()

                }
                6 -> {
                    bodyIsHtml = this.nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffffbf.toInt()

                }
                7 -> {
                    attachments = this.nullableListOfJsonAttachmentAdapter.fromJson(reader)
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
            }
        }
        reader.endObject()
        // This holds only when all eight low bits are cleared, which means every key was present.
        if (mask0 == 0xffffff00.toInt()) {
            @Suppress("UNCHECKED_CAST")
            return MailToLink(
                body = body,
                subject = subject,
                to = to,
                cc = cc,
                bcc = bcc,
                mailto = mailto,
                bodyIsHtml = bodyIsHtml,
                attachments = attachments
            )
        }
        // For example, the input {"to":"a","subject":"b"} clears bits 2 and 1, leaving 0xfffffff9,
        // so this path runs and the six remaining parameters take their defaults.
        val localConstructor: Constructor<MailToLink> = this.constructorRef ?:
            MailToLink::class.java.getDeclaredConstructor(String::class.java, String::class.java,
            String::class.java, String::class.java, String::class.java, String::class.java,
            Boolean::class.javaObjectType, List::class.java, Int::class.javaPrimitiveType,
            AdapterSupport.DEFAULT_CONSTRUCTOR_MARKER).also {
                this.constructorRef = it }
        // The trailing mask selects which parameters get defaults; the final argument fills the
        // marker parameter and is passed as null.
        return localConstructor.newInstance(body, subject, to, cc, bcc, mailto, bodyIsHtml,
                attachments, mask0, null)
    }

    override fun toJson(writer: JsonWriter, value: MailToLink?) {
        if (value == null) {
            // This adapter cannot write null; wrap it with nullSafe to emit a JSON null.
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("body")
        // Every key is named in this fixed order; a null field is handed to the nullable adapter,
        // and the writer's null handling decides whether it appears in the output.
        this.nullableStringAdapter.toJson(writer, value.body)
        writer.name("subject")
        this.nullableStringAdapter.toJson(writer, value.subject)
        writer.name("to")
        this.nullableStringAdapter.toJson(writer, value.to)
        writer.name("cc")
        this.nullableStringAdapter.toJson(writer, value.cc)
        writer.name("bcc")
        this.nullableStringAdapter.toJson(writer, value.bcc)
        writer.name("mailto")
        this.nullableStringAdapter.toJson(writer, value.mailto)
        writer.name("bodyIsHtml")
        this.nullableBooleanAdapter.toJson(writer, value.bodyIsHtml)
        writer.name("attachments")
        this.nullableListOfJsonAttachmentAdapter.toJson(writer, value.attachments)
        writer.endObject()
    }

    override fun toString(): String = buildString(32) {
            append("GeneratedJsonAdapter(").append("MailToLink").append(')')
        }
}
