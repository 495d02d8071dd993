/*
 * Converts the Args of Action.DidExternalLogin to and from a JSON object with the keys "path" and
 * "params", using Moshi's streaming reader and writer. Both fields are nullable, so a missing key
 * and an explicit null both end up as null in the built Args. Values are handed to adapters that
 * are fetched once from the Moshi instance in the constructor and reused on every call.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import kotlin.collections.emptySet

class Action_DidExternalLogin_ArgsJsonAdapter(moshi: Moshi) : JsonAdapter<Action.DidExternalLogin.Args>() {
    /**
     * The order of names fixes what selectName returns: 0 is "path" and 1 is "params". Reordering
     * them would swap which adapter reads which value.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("path", "params")
    
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "path")
    
    /**
     * The type is built as Map<String, String>, so the nested adapter decodes "params" as a JSON
     * object whose values are read as strings.
     */
    private val nullableMapOfStringNullableStringAdapter: JsonAdapter<Map<String, String?>?> = moshi.adapter(
        Types.newParameterizedType(Map::class.java, String::class.java, String::class.java), emptySet(), "params")
    
    override fun fromJson(reader: JsonReader): Action.DidExternalLogin.Args? {
        reader.beginObject()
        var path: String? = null
        
        var params: Map<String, String?>? = null
        
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> path = nullableStringAdapter.fromJson(reader)
                
                // A duplicate key overwrites the earlier value, so the last occurrence wins.
                1 -> params = nullableMapOfStringNullableStringAdapter.fromJson(reader)
                
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        
        
        reader.endObject()
        return Action.DidExternalLogin.Args(
            path = path,
            params = params)
    }
    
    /**
     * Writes both keys every time. Whether a null field shows up as JSON null or is dropped
     * depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: Action.DidExternalLogin.Args?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("path")
        nullableStringAdapter.toJson(writer, value_.path)
        
        writer.name("params")
        nullableMapOfStringNullableStringAdapter.toJson(writer, value_.params)
        
        writer.endObject()
    }
    
    override fun toString(): String = buildString(50) {
        append("GeneratedJsonAdapter(").append("Action.DidExternalLogin.Args").append(')')
    }
}
