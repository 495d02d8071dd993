/*
 * Mutable holder for a JMAP result reference's resultOf, name and path.
 */
package com.syredor.jmap.api

internal data class GetReferenceIds(
    var resultOf: String,
    var name: JmapMethod,
    var path: String
)
