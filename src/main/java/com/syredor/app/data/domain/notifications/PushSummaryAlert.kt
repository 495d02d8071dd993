/*
 * Push summary payload whose required "alert" object decodes into a Message.
 */
package com.syredor.app.data.domain.notifications

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PushSummaryAlert(
    val alert: Message,
)
