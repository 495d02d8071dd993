/*
 * Wraps one SessionObject under the JSON name session, for Moshi.
 */
package com.syredor.app.ui.webview.javascript

import com.syredor.jmap.models.core.SessionObject
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserSession(
    val session: SessionObject
)
