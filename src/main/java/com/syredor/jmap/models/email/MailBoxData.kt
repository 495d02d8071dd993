/*
 * Describes one mailbox and its unread counts; role is null for a mailbox with no special role,
 * and parentId defaults to null.
 */
package com.syredor.jmap.models.email

data class MailBoxData(
    val id: MailboxId,
    val role: MailBoxRole?,
    val name: String,
    val parentId: MailboxId? = null,
    val unreadThreads: Int = 0,
    val unreadEmails: Int = 0,
)
