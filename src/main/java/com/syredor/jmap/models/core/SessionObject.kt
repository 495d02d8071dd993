/*
 * Session response model; getJmapCapabilities turns its raw capability entry into a typed object.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

@JsonClass(generateAdapter = true)
data class SessionObject(
  val capabilities: Map<String, Any>,

  val accounts: Map<String, SessionAccount>,

  val isStaff: Boolean,

  val signingId: String,

  val signingKey: String,

  val accessToken: String,


  val apiUrl: String,


  val username: String,

  val userId: UserId,

  val primaryAccounts: Map<String, AccountId>,
) {
  /**
   * Null when the JMAP key is absent; otherwise a Moshi built anew on each call converts the
   * already-parsed value.
   */
  fun getJmapCapabilities(): JmapCapabilities? = capabilities[Capabilities.Jmap.key]?.let {
    Moshi.Builder().build().adapter(JmapCapabilities::class.java)
        .fromJsonValue(it)
  }

}
