package com.syredor.jmap.models.core

import com.squareup.moshi.JsonClass

@JsonClass(
    generateAdapter = true
)
/**
 * All fields are required. The two octet limits are Long, so they can exceed Int.MAX_VALUE. The
 * other limits must fit in an Int. collationAlgorithms may be empty but not null.
 */
data class JmapCapabilities(
    /**
     * The maximum number of method calls the server supports in a single request.
     */
    val maxCallsInRequest: Int,

    /**
     * The maximum number of objects that the client may request in a single /get request.
     */
    val maxObjectsInGet: Int,

    /**
     * The maximum size (in octets) that the server will accept for a single request to the API endpoint.
     */
    val maxSizeRequest: Long,

    /**
     * The maximum number of objects that the client may send to create, update, or destroy in a single /set request.
     */
    val maxObjectsInSet: Int,

    /**
     * The maximum number of concurrent requests the server will accept to the upload endpoint.
     */
    val maxConcurrentUpload: Int,

    /**
     * The maximum size (in octets) that the server will accept for a single file upload (for any purpose).
     */
    val maxSizeUpload: Long,

    /**
     * A list of identifiers for collation algorithms that the server supports for
     * sorting when querying records.
     */
    val collationAlgorithms: List<String>,

    /**
     * The maximum number of HTTP connections that the server is willing to accept on
     * the JMAP endpoints for the same session.
     */
    val maxConcurrentRequests: Int
)
