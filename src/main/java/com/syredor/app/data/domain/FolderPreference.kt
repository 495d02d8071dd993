/*
 * Serializable folder entry with an id, title, selection flag, optional parent id and indent
 * depth.
 */
package com.syredor.app.data.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FolderPreference(
    val id: String,
    val title: String,
    val isSelected: Boolean = false,
    val parentId: String? = null,
    val indents: Int = 0,
)
