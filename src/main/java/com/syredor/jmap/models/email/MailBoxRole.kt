/*
 * Lists the mailbox roles this client recognises, and Moshi maps each one to its lowercase JSON
 * name.
 */
package com.syredor.jmap.models.email

import com.squareup.moshi.Json

enum class MailBoxRole {
    @Json(name = "inbox")
    INBOX,

    @Json(name = "archive")
    ARCHIVE,

    @Json(name = "junk")
    JUNK,

    @Json(name = "trash")
    TRASH,
}
