/*
 * Describes a JSON email notification whose "@type" key maps to type. from, subject and threadId
 * may be null, while the other properties are required. mailboxIds maps each mailbox id to a
 * Boolean.
 */
package com.syredor.app.data.domain.notifications

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.EmailKeywords
import com.syredor.jmap.models.email.MailboxId
import com.syredor.jmap.models.email.ThreadId
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class Email(
  @Json(name = "@type")
  public val type: String,
  public val from: String?,
  public val subject: String?,
  public val preview: String,
  public val accountId: AccountId,
  public val emailId: EmailId,
  public val threadId: ThreadId?,
  public val mailboxIds: Map<MailboxId, Boolean>,
  public val keywords: EmailKeywords,
)
