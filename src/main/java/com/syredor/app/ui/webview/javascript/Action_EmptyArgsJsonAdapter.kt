/*
 * Converts Action.EmptyArgs to and from a JSON object that carries at most one key, "dummy". When
 * "dummy" is present, the primary constructor is called directly. When it is absent, a defaults
 * constructor is found by reflection, cached, and invoked with a bit mask so that the class's own
 * default for dummy applies. Unknown keys are skipped, so extra fields sent by the caller do not
 * fail parsing.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Action_EmptyArgsJsonAdapter(moshi: Moshi) : JsonAdapter<Action.EmptyArgs>() {
    @Volatile
    private var constructorRef: Constructor<Action.EmptyArgs>? = null

    private val options: JsonReader.Options = JsonReader.Options.of("dummy")
    
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "dummy")
    
    override fun fromJson(reader: JsonReader): Action.EmptyArgs? {
        reader.beginObject()
        var dummy: String? = null
        // Bit 0 is cleared once "dummy" has been read; otherwise the default value is used.
        var mask0 = -1
        
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    dummy = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 1.inv()
                }
                
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        
        
        reader.endObject()
        // This equals 1.inv() only once bit 0 has been cleared, meaning the key appeared, even
        // with a null value. In that case the plain constructor can take dummy exactly as read.
        if (mask0 == 1.inv()) {
            return Action.EmptyArgs(
                dummy = dummy)
        }
        // Use the synthetic defaults constructor so missing properties get their default values.
        val localConstructor: Constructor<Action.EmptyArgs> = this.constructorRef
            ?: Action.EmptyArgs::class.java.getDeclaredConstructor(
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
                .also { this.constructorRef = it }
        // Bit 0 still set in the mask tells the constructor to use the default for dummy. The
        // trailing null fills the marker parameter.
        return localConstructor.newInstance(dummy, mask0, null)
    }
    
    override fun toJson(writer: JsonWriter, value_: Action.EmptyArgs?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("dummy")
        nullableStringAdapter.toJson(writer, value_.dummy)
        
        writer.endObject()
    }
    
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("Action.EmptyArgs").append(')')
    }
}
