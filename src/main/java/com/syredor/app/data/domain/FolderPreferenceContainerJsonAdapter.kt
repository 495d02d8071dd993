/*
 * Converts FolderPreferenceContainer to and from a JSON object with one folderPreferences field.
 * Each list is handed to a nested List<FolderPreference> adapter, which is obtained from Moshi
 * once, at construction. Reading skips unknown fields but fails when the list is absent or null,
 * and writing refuses a null container.
 */
package com.syredor.app.data.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import jsonutil.JsonErrors
import app.lock2.IntentUtils

class FolderPreferenceContainerJsonAdapter(moshi: Moshi) : JsonAdapter<FolderPreferenceContainer>() {

    /**
     * Index 0 from selectName means the name matched folderPreferences; any other name gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("folderPreferences")

    private val listOfFolderPreferenceAdapter: JsonAdapter<List<FolderPreference>> =
        moshi.adapter(
            IntentUtils.newParameterizedType(List::class.java, FolderPreference::class.java),
            emptySet(),
            "folderPreferences"
        )

    override fun toString(): String {
        return buildString(47) { append("GeneratedJsonAdapter(FolderPreferenceContainer)") }
    }

    override fun fromJson(reader: JsonReader): FolderPreferenceContainer {

        var folderPreferences: List<FolderPreference>? = null
        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A JSON null for the list is rejected here rather than stored, so the
                    // container's list is never null.
                    folderPreferences = listOfFolderPreferenceAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("folderPreferences", "folderPreferences", reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // An object that lacks the field throws a missing-property error here instead of producing
        // an empty list.
        return FolderPreferenceContainer(folderPreferences ?: throw JsonErrors.missingProperty("folderPreferences", "folderPreferences", reader))
    }

    override fun toJson(writer: JsonWriter, value_: FolderPreferenceContainer?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("folderPreferences")
            listOfFolderPreferenceAdapter.toJson(writer, value_.folderPreferences)
            writer.endObject()
        }
    }
}
