/*
 * Holds the entries parsed from a JSON object with an entries array; each Entry carries three
 * required strings: data, fileName and mimeType.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InsertImagesFromFiles(
    val entries: Array<Entry>
) {
    // Entries are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as InsertImagesFromFiles
        return entries.contentEquals(other.entries)
    }

    /**
     * Matches equals, so two instances with equal entries in the same order hash the same.
     */
    override fun hashCode(): Int = entries.contentHashCode()

    @JsonClass(generateAdapter = true)
    data class Entry(
        val data: String,
        val fileName: String,
        val mimeType: String,
    )
}
