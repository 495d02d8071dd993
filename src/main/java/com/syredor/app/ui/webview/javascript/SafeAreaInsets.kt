/*
 * Carries four safe-area insets as strings, one per screen edge, for Moshi's generated adapter.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SafeAreaInsets(
    val safeAreaInsetTop: String,
    val safeAreaInsetRight: String,
    val safeAreaInsetBottom: String,
    val safeAreaInsetLeft: String,
)
