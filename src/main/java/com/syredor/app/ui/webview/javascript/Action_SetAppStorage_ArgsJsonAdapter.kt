/*
 * Converts Action.SetAppStorage.Args, where quota, usage and usageDetails are required and
 * isAppStorage has a default in the Args constructor. fromJson records in a bit mask whether
 * isAppStorage was supplied. If it was, fromJson calls the constructor directly. If not, it calls
 * the synthetic defaults constructor through reflection, so the declared default applies. The
 * reflected constructor is cached in a volatile field and reused on later calls.
 */
package com.syredor.app.ui.webview.javascript

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor
import com.squareup.moshi.internal.Util

internal class Action_SetAppStorage_ArgsJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Action.SetAppStorage.Args>() {
    private val options: JsonReader.Options = JsonReader.Options.of(
            "quota", "usage", "usageDetails", "isAppStorage")

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
            "quota")

    /**
     * usageDetails is a nested object that is read and written by the adapter Moshi resolves for
     * UsageDetails.
     */
    private val usageDetailsAdapter: JsonAdapter<Action.SetAppStorage.Args.UsageDetails> =
            moshi.adapter(Action.SetAppStorage.Args.UsageDetails::class.java, emptySet(),
            "usageDetails")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java,
            emptySet(), "isAppStorage")

    @Volatile
    private var constructorRef: Constructor<Action.SetAppStorage.Args>? = null

    override fun fromJson(reader: JsonReader): Action.SetAppStorage.Args {
        var quota: Long? = null
        var usage: Long? = null
        var usageDetails: Action.SetAppStorage.Args.UsageDetails? = null
        // false here is only a placeholder. When the key is absent, the mask makes the defaults
        // constructor ignore this value and use the declared default.
        var isAppStorage: Boolean? = false
        // Bit i of the mask stands for constructor parameter i, and a set bit means "use the
        // default". Starting at -1 sets every bit.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> quota = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("quota",
                        "quota", reader)
                1 -> usage = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("usage",
                        "usage", reader)
                2 -> usageDetails = usageDetailsAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("usageDetails", "usageDetails", reader)
                3 -> {
                    isAppStorage = booleanAdapter.fromJson(reader) ?: throw
                            Util.unexpectedNull("isAppStorage", "isAppStorage", reader)
                    // isAppStorage is parameter 3, so clearing bit 3 (value 8) marks it as
                    // supplied: -1 and 0xfffffff7 gives 0xfffffff7.
                    mask = mask and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The mask equals 0xfffffff7 only when isAppStorage was read, so every argument is known.
        // isAppStorage!! cannot fail here because a JSON null already threw above.
        if (mask == 0xfffffff7.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            @Suppress("UNCHECKED_CAST")
            return Action.SetAppStorage.Args(
                quota = quota ?: throw Util.missingProperty("quota", "quota", reader),
                usage = usage ?: throw Util.missingProperty("usage", "usage", reader),
                usageDetails = usageDetails ?: throw Util.missingProperty("usageDetails",
                        "usageDetails", reader),
                isAppStorage = isAppStorage!!
            )
        }
        // Reflectively invoke the synthetic defaults constructor
        @Suppress("DEPRECATION")
        val localConstructor: Constructor<Action.SetAppStorage.Args> = this.constructorRef ?:
                Action.SetAppStorage.Args::class.java.getDeclaredConstructor(Long::class.java,
                        Long::class.java, Action.SetAppStorage.Args.UsageDetails::class.java,
                        Boolean::class.java, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            // The lookup asks for the four field types, an int mask and the marker type. Int uses
            // javaPrimitiveType so that it matches the primitive int parameter.
            this.constructorRef = it
        }
        // The mask still has bit 3 set, so the constructor replaces the passed false with its
        // default. The final null fills the marker parameter. Missing required fields still throw
        // before the invocation.
        return localConstructor.newInstance(
            quota ?: throw Util.missingProperty("quota", "quota", reader),
            usage ?: throw Util.missingProperty("usage", "usage", reader),
            usageDetails ?: throw Util.missingProperty("usageDetails", "usageDetails", reader),
            isAppStorage,
            mask,
            null
        )
    }

    /**
     * isAppStorage is always written, even when it holds the default, so JSON produced here reads
     * back through the direct constructor path.
     */
    override fun toJson(writer: JsonWriter, value_: Action.SetAppStorage.Args?) {
        if (value_ == null) {
            throw NullPointerException(
                    "value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("quota")
        longAdapter.toJson(writer, value_.quota)
        writer.name("usage")
        longAdapter.toJson(writer, value_.usage)
        writer.name("usageDetails")
        usageDetailsAdapter.toJson(writer, value_.usageDetails)
        writer.name("isAppStorage")
        booleanAdapter.toJson(writer, value_.isAppStorage)
        writer.endObject()
    }

    override fun toString(): String = buildString(47) {
            append("GeneratedJsonAdapter(").append("Action.SetAppStorage.Args").append(')')
        }
}
