package com.syredor.jmap.models.core

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class JmapIdAdapter {
    /**
     * Reading always throws, so through this adapter a JmapId can be written but never parsed.
     */
    @FromJson
    fun fromJson(rawValue: String): JmapId {
        // Not possible to instantiate this type directly, no Json that should map to this exists
        throw UnsupportedOperationException("JmapId can't be instantiated directly")
    }

    @ToJson
    fun toJson(id: JmapId): String = id.rawValue
}
