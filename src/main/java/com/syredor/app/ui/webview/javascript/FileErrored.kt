/*
 * Data shape for a JSON message pairing an appFileId with a type string.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FileErrored(
    val appFileId: String,
    val type: String,
)
