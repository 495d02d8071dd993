/*
 * Nullable path and string parameter map carried in a JSON message.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ExternalLogin(
    val path: String?,
    val params: Map<String, String?>?,
)
