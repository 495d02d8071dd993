/*
 * Free system storage figure, a single required Long.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppStorageUsageDetails(
  val systemFree: Long
)
