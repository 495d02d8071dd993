/*
 * Converts between a three-element JSON array and a Triple whose first and third items are
 * strings, keeping the element order both ways.
 */
package com.syredor.jmap.api

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import kotlin.Triple

internal class TripleAdapter {
    @FromJson
    fun fromJson(list: List<Any>): Triple<String, Any, String> {
        // Elements past the third are ignored; a shorter list, or a first or third element that is
        // not a string, throws.
        return Triple(list[0] as String, list[1], list[2] as String)
    }

    @ToJson
    fun toJson(triple: @JvmSuppressWildcards Triple<String, Any, String>): List<Any?> {
        return listOf(triple.first, triple.second, triple.third)
    }
}
