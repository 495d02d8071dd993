/*
 * Wraps a list of folder preferences as the single JSON field folderPreferences.
 */
package com.syredor.app.data.domain

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FolderPreferenceContainer(val folderPreferences: List<FolderPreference>)
