package com.syredor.jmap.models.calendar

import com.syredor.jmap.models.core.JmapId

import java.io.Serializable

/**
 * A type-safe wrapper for JMAP CalendarEvent IDs
 */
data class CalendarEventId(override val rawValue: String) : JmapId, Serializable
