/*
 * Converts Event values to and from JSON objects with Moshi, using four sub-adapters fetched once
 * at construction; one string adapter serves all five text fields. Reading accepts keys in any
 * order and fills local variables. After the closing brace it requires all eight fields, so an
 * Event is built only when each is present and non-null. Writing emits the eight keys in one fixed
 * order, with the Kotlin property type written under "@type".
 */
package com.syredor.app.data.domain.notifications

import com.syredor.jmap.models.calendar.CalendarEventId
import com.syredor.jmap.models.core.AccountId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class EventJsonAdapter(moshi: Moshi) : JsonAdapter<Event>() {
    private val options = JsonReader.Options.of("@type",
        "utcStart", "isAllDay", "title", "location", "accountId", "calendarEventId",
        "localStart")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, setOf(), "type")
    /**
     * Looked up with the primitive boolean type to match the non-null isAllDay property; the !!
     * holds because Kotlin's Boolean always has a primitive form.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, setOf(), "isAllDay")
    private val accountIdAdapter: JsonAdapter<AccountId> = moshi.adapter(AccountId::class.java, setOf(), "accountId")
    private val calendarEventIdAdapter: JsonAdapter<CalendarEventId> = moshi.adapter(CalendarEventId::class.java, setOf(), "calendarEventId")

    /**
     * Returns a fixed label; 27 is the builder's starting capacity, which equals the label's
     * length.
     */
    override fun toString(): String = buildString(27) { append("GeneratedJsonAdapter(Event)") }

    override fun fromJson(reader: JsonReader): Event {
        var type: String? = null
        // Kept as startUtc here, but read from and written to the utcStart key.
        var startUtc: String? = null
        var isAllDay: Boolean? = null
        var title: String? = null
        var location: String? = null
        var accountId: AccountId? = null
        var calendarEventId: CalendarEventId? = null
        var localStart: String? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // A JSON null for any known key throws at once. An unknown key returns -1 and is
            // skipped with its value, and a repeated key overwrites the earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    type = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("type", "@type", reader)
                }
                1 -> {
                    startUtc = stringAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("utcStart", "utcStart", reader)
                }
                2 -> {
                    isAllDay = booleanAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("isAllDay", "isAllDay", reader)
                }
                3 -> {
                    title = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("title", "title", reader)
                }
                4 -> {
                    location = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("location", "location", reader)
                }
                5 -> {
                    accountId = accountIdAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("accountId", "accountId", reader)
                }
                6 -> {
                    calendarEventId = calendarEventIdAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("calendarEventId", "calendarEventId", reader)
                }
                7 -> {
                    localStart = stringAdapter.fromJson(reader)
                            ?: throw Util.unexpectedNull("localStart", "localStart", reader)
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // Named arguments tie each local to its property. Missing keys are checked in argument
        // order, so an object lacking both title and location reports title.
        return Event(
            type = type ?: throw Util.missingProperty("type", "@type", reader),
            utcStart = startUtc ?: throw Util.missingProperty("utcStart", "utcStart", reader),
            isAllDay = isAllDay
                    ?: throw Util.missingProperty("isAllDay", "isAllDay", reader),
            title = title ?: throw Util.missingProperty("title", "title", reader),
            location = location ?: throw Util.missingProperty("location", "location", reader),
            accountId = accountId
                    ?: throw Util.missingProperty("accountId", "accountId", reader),
            calendarEventId = calendarEventId
                    ?: throw Util.missingProperty("calendarEventId", "calendarEventId", reader),
            localStart = localStart
                    ?: throw Util.missingProperty("localStart", "localStart", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: Event?) {
        // Writing a null Event is refused here; wrapping the adapter with nullSafe() lets callers
        // emit JSON null instead.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        writer.name("@type")
        stringAdapter.toJson(writer, value.type)

        writer.name("utcStart")
        stringAdapter.toJson(writer, value.utcStart)

        writer.name("isAllDay")
        booleanAdapter.toJson(writer, value.isAllDay)

        writer.name("title")
        stringAdapter.toJson(writer, value.title)

        writer.name("location")
        stringAdapter.toJson(writer, value.location)

        writer.name("accountId")
        accountIdAdapter.toJson(writer, value.accountId)

        writer.name("calendarEventId")
        calendarEventIdAdapter.toJson(writer, value.calendarEventId)

        writer.name("localStart")
        stringAdapter.toJson(writer, value.localStart)

        writer.endObject()
    }


}
