/*
 * Holds one calendar event record. The JSON key "@type" maps to type, and all eight fields are
 * non-null, so reading fails if any is missing.
 */
package com.syredor.app.data.domain.notifications

import com.syredor.jmap.models.calendar.CalendarEventId
import com.syredor.jmap.models.core.AccountId
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Event(@Json(name = "@type") val type: String,
                 val utcStart: String,
                val isAllDay: Boolean,
                val title: String,
                val location: String,
                val accountId: AccountId,
                val calendarEventId: CalendarEventId,
                val localStart: String) : Serializable
