/*
 * Groups three result shapes, each extending Sentinels and serialized with Moshi: a success
 * carrying token, deviceId, encryptionKey, actions and flags; a permission denial; and an error
 * with a status and an optional message.
 */
package com.syredor.app.ui.webview.javascript

import bridge.Sentinels
import com.squareup.moshi.JsonClass

class PushConfig {
    @JsonClass(generateAdapter = true)
    data class Success(
        val token: String,
        val deviceId: String,
        val platform: String = "firebase",
        val encryptionKey: String,
        val mayPushNotifications: Boolean,
        val actions: List<String>,
        val isPrivacyModeEnabled: Boolean,
    ) : Sentinels()

    @JsonClass(generateAdapter = true)
    data class PermissionDenied(val mayPushNotifications: Boolean = false) : Sentinels()

    @JsonClass(generateAdapter = true)
    data class Error(
        val status: String,
        val message: String?
    ) : Sentinels()
}
