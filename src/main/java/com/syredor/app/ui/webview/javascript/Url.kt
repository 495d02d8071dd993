/*
 * Wraps a single url string for JSON mapping by Moshi.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Url(
    val url: String
)
