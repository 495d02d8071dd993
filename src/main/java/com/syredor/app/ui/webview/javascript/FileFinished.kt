/*
 * Data shape for a JSON message carrying an appFileId, an Int status and a body string.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FileFinished(
    val appFileId: String,
    val status: Int,
    val body: String,
)
