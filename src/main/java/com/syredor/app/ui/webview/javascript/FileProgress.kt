/*
 * Data shape for a JSON message carrying an appFileId with loaded and total Long counts.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FileProgress(
    val appFileId: String,
    val loaded: Long,
    val total: Long,
)
