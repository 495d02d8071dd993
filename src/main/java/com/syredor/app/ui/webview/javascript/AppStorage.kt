/*
 * Storage figures: quota, usage, free-space details, and an isAppStorage flag defaulting true.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AppStorage(
  val quota: Long,
  val usage: Long,
  val usageDetails: AppStorageUsageDetails,
  val isAppStorage: Boolean = true
)
