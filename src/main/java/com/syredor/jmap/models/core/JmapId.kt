package com.syredor.jmap.models.core

/**
 * Interface implemented by JMAP id types.
 */
interface JmapId {
    /**
     * This is the string written to JSON for any id. JmapIdAdapter emits it unchanged.
     */
    val rawValue: String
}
