/*
 * Data shape for a JSON message carrying a single url string.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GoExternalLogin(val url: String)
