/*
 * Holds appFileId and uploadUrl strings, mapped to JSON by name.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UploadFile(
    val appFileId: String,
    val uploadUrl: String
)
