/*
 * Summarises one message with typed ids and its keywords; the address lists and the subject may be
 * null, but the preview is always present.
 */
package com.syredor.jmap.models.email

data class EmailData(
    val to: List<EmailAddress>?,
    val preview: String,
    val replyTo: List<EmailAddress>?,
    val hasAttachment: Boolean,
    val from: List<EmailAddress>?,
    val subject: String?,
    val id: EmailId,
    val mailboxIds: Map<MailboxId, Boolean>,
    val keywords: EmailKeywords,
)
