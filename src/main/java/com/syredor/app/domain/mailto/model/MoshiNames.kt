package com.syredor.app.domain.mailto.model

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter

// The generated adapters of this package call Moshi's reader and writer under short names; these
// hand each one to the public method it stands for.
internal fun JsonReader.j() = beginObject()
internal fun JsonReader.O(): Boolean = hasNext()
internal fun JsonReader.B0(options: JsonReader.Options): Int = selectName(options)
internal fun JsonReader.D0() = skipName()
internal fun JsonReader.E0() = skipValue()
internal fun JsonReader.x() = endObject()
internal fun JsonWriter.j(): JsonWriter = beginObject()
internal fun JsonWriter.j0(name: String): JsonWriter = name(name)
internal fun JsonWriter.C(): JsonWriter = endObject()
