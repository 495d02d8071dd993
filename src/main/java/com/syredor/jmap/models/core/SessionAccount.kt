/*
 * Immutable model of one session account, read and written by SessionAccountJsonAdapter.
 */
package com.syredor.jmap.models.core

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SessionAccount(
  val isPersonal: Boolean,
  val isReadOnly: Boolean,
  val accountCapabilities: Map<String, Any>
)
