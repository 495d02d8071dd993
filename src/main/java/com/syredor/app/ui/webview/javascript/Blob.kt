/*
 * Serializable record of a blob's URL, name, Long size and type string.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass
import java.io.Serializable

@JsonClass(generateAdapter = true)
data class Blob(
        val url: String,
        val name: String,
        val size: Long,
        val type: String
) : Serializable
