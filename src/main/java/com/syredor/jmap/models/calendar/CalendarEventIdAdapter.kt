/*
 * Lets Moshi convert a CalendarEventId to and from a bare JSON string, storing only its rawValue
 * without any check.
 */
package com.syredor.jmap.models.calendar

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

/**
 * Moshi adapter for CalendarEventId wrapper type
 */
class CalendarEventIdAdapter {
    @ToJson
    fun toJson(id: CalendarEventId): String = id.rawValue
    
    @FromJson
    fun fromJson(id: String): CalendarEventId = CalendarEventId(id)
}
