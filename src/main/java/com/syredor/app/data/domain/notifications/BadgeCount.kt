/*
 * Holds an integer badge count, which defaults to 0 when absent.
 */
package com.syredor.app.data.domain.notifications

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class BadgeCount(public val badge: Int = 0)
