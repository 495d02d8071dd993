/*
 * Builds a short text for an event's start. The UTC string is parsed once into a Date.
 * eventDescription then compares that Date with the fixed currentDate and picks a resource string
 * or the supplied formats.
 */
package app.calendar

import com.syredor.app.R
import app.core.ServiceLocator
import org.threeten.bp.Instant
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

/**
 * Describes when a calendar event starts, relative to currentDate: "now", today, tomorrow or its
 * date, with the time unless the event lasts all day.
 */
class AndroidDateTimeFormatter(
    private val timeFormat: DateFormat,
    private val dateFormat: DateFormat,
    private val currentDate: Date,
    utcStart: String,
    private val allDay: Boolean,
) {
    /**
     * Instant.parse needs an ISO-8601 instant with its zone designator. Any other form throws
     * while the formatter is being constructed.
     */
    private val start = Date(Instant.parse(utcStart).toEpochMilli())

    val eventDescription: String
        get() {
            val context = ServiceLocator.appContext()
            val time = timeFormat.format(start)
            val now = currentDate.time
            return when {
                // The "now" window is open on both ends, 60 seconds either side. For an event at
                // 12:00:00 it covers 11:59:00.001 to 12:00:59.999. It is tested first, so it beats
                // the day checks even for all-day events.
                now > start.time - 60000 && now < start.time + 60000 ->
                    context.getString(R.string.relative_date_formatter_now)
                isDaysAhead(0) && allDay -> context.getString(R.string.relative_date_formatter_today)
                isDaysAhead(0) -> context.getString(R.string.relative_date_formatter_today_at, time)
                isDaysAhead(1) && allDay -> context.getString(R.string.relative_date_formatter_tomorrow)
                isDaysAhead(1) -> context.getString(R.string.relative_date_formatter_tomorrow_at, time)
                allDay -> dateFormat.format(start)
                else -> dateFormat.format(start) + " " + time
            }
        }

    private fun isDaysAhead(days: Int): Boolean {
        // Year and day-of-year are compared in the default time zone, so day boundaries are local.
        // Adding to DAY_OF_YEAR rolls over, so the last day of a year plus one matches the first
        // day of the next.
        val day = Calendar.getInstance().apply { time = currentDate; add(Calendar.DAY_OF_YEAR, days) }
        val event = Calendar.getInstance().apply { time = start }
        return day.get(Calendar.YEAR) == event.get(Calendar.YEAR) &&
            day.get(Calendar.DAY_OF_YEAR) == event.get(Calendar.DAY_OF_YEAR)
    }
}
