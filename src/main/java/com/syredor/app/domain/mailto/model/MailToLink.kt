/*
 * JSON model of a mailto request in which every field is nullable and defaults to null, so any
 * subset of keys may appear.
 */
package com.syredor.app.domain.mailto.model

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class MailToLink(
    val body: String? = null,
    val subject: String? = null,
    val to: String? = null,
    val cc: String? = null,
    val bcc: String? = null,
    val mailto: String? = null,
    val bodyIsHtml: Boolean? = null,
    val attachments: List<JsonAttachment>? = null
)
