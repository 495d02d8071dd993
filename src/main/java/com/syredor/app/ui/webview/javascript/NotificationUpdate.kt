/*
 * Carries the dismissEmailIds list, the one required field in its JSON form.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class NotificationUpdate(
    val dismissEmailIds: List<String>,
)
