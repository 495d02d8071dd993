/*
 * Holds one channel string, mapped to JSON by Moshi.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShowNotificationSettings(
    val channel: String
)
