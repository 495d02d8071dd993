/*
 * Data class holding the userId string read from JSON.
 */
package com.syredor.app.domain.notifications.usecase

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContentAvailableUserId(val userId: String)
