/*
 * Reads and writes FolderPreference as a JSON object with five named fields, using one Moshi
 * adapter per field type. fromJson collects fields in any order into local variables and records
 * in a bit mask which of the defaulted fields appeared. It then builds the object either through
 * the normal constructor or through Kotlin's synthetic defaults constructor, which it finds by
 * reflection and caches in constructorRef. toJson writes all five fields in declaration order.
 */
package com.syredor.app.data.domain

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import jsonutil.JsonErrors
import java.lang.reflect.Constructor
import kotlin.jvm.internal.DefaultConstructorMarker

class FolderPreferenceJsonAdapter(moshi: Moshi) : JsonAdapter<FolderPreference>() {

    /**
     * Option indices 0 to 4 match the when branches in fromJson, so reordering these names would
     * map values to the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "isSelected", "parentId", "indents")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "isSelected")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "parentId")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "indents")

    override fun toString(): String {
        return buildString(38) { append("GeneratedJsonAdapter(FolderPreference)") }
    }

    override fun fromJson(reader: JsonReader): FolderPreference {

        var id: String? = null
        var title: String? = null
        // These start values only fill the argument slots; while a field's mask bit stays set, the
        // defaults constructor replaces its value with the declared default.
        var isSelected: Boolean? = false
        var parentId: String? = null
        var indents: Int? = 0
        // All bits start set, and bits 2, 3 and 4 (values 4, 8 and 16) stand for isSelected,
        // parentId and indents; each bit is cleared when its field is read.
        var mask2 = -1

        reader.beginObject()

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    id = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("id", "id", reader)
                }
                1 -> {
                    title = stringAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("title", "title", reader)
                }
                2 -> {
                    isSelected = booleanAdapter.fromJson(reader)
                        ?: throw JsonErrors.unexpectedNull("isSelected", "isSelected", reader)
                    mask2 = mask2 and 4.inv()
                }
                3 -> {
                    // An explicit JSON null is accepted for parentId and still counts as present,
                    // so it clears the bit.
                    parentId = nullableStringAdapter.fromJson(reader)
                    mask2 = mask2 and 8.inv()
                }
                4 -> {
                    indents = intAdapter.fromJson(reader) ?: throw JsonErrors.unexpectedNull("indents", "indents", reader)
                    mask2 = mask2 and 16.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // -29 means every property with a default value was read, so the primary constructor can be used
        return if (mask2 == -29) {
            FolderPreference(
                id = id ?: throw JsonErrors.missingProperty("id", "id", reader),
                title = title ?: throw JsonErrors.missingProperty("title", "title", reader),
                isSelected = isSelected!!,
                parentId = parentId,
                indents = indents!!
            )
        } else {
            // Example: JSON with only id and title leaves mask2 at -1, so the defaults constructor
            // uses false, null and 0. If only indents is absent, mask2 is -13 and only indents
            // takes its default.
            var constructorRef = this.constructorRef

            if (constructorRef == null) {
                // The parameter list mirrors the primary constructor, followed by the int mask and
                // the DefaultConstructorMarker that Kotlin adds for default arguments.
                constructorRef = FolderPreference::class.java.getDeclaredConstructor(
                    String::class.java,
                    String::class.java,
                    Boolean::class.javaPrimitiveType,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    DefaultConstructorMarker::class.java
                )

                this.constructorRef = constructorRef
            }

            constructorRef.newInstance(
                id ?: throw JsonErrors.missingProperty("id", "id", reader),
                title ?: throw JsonErrors.missingProperty("title", "title", reader),
                isSelected,
                parentId,
                indents,
                mask2,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: FolderPreference?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        } else {
            writer.beginObject()
            writer.name("id")
            stringAdapter.toJson(writer, value_.id)
            writer.name("title")
            stringAdapter.toJson(writer, value_.title)
            writer.name("isSelected")
            booleanAdapter.toJson(writer, value_.isSelected)
            writer.name("parentId")
            nullableStringAdapter.toJson(writer, value_.parentId)
            writer.name("indents")
            intAdapter.toJson(writer, value_.indents)
            writer.endObject()
        }
    }

    /**
     * Volatile makes a constructor cached by one thread visible to the others; concurrent first
     * calls may each look it up before one of them stores it.
     */
    @Volatile
    private var constructorRef: Constructor<FolderPreference>? = null
}
