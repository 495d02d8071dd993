/*
 * Holds one appearance string, read from JSON by Moshi's generated adapter.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
internal data class SetAppearance(
    val appearance: String,
)
