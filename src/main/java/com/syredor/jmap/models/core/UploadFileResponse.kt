/*
 * Pairs an integer code with the body text of a response.
 */
package com.syredor.jmap.models.core

data class UploadFileResponse(
    val code: Int,
    val body: String
)
