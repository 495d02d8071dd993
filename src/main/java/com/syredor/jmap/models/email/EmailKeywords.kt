/*
 * Reads only the $seen keyword from a message's keywords object and defaults it to false.
 */
package com.syredor.jmap.models.email

import com.squareup.moshi.Json
import java.io.Serializable

data class EmailKeywords(
    @Json(name = "\$seen")
    val seen: Boolean = false
) : Serializable {
}
