/*
 * Holds a blob id plus an optional type, name and size.
 */
package com.syredor.jmap.models.core

class File(
    val blobId: String,
    val type: String?,
    val name: String?,
    val size: Int?
)
