/*
 * Holds one app file identifier, decoded from JSON by a Moshi-generated adapter.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AbortUpload(
    val appFileId: String
)
