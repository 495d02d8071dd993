/*
 * The page's theme payload, which Moshi reads through a generated adapter.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Theme(
    val isDark: Boolean,
)
