/*
 * Holds the settings for one push registration: device token, authenticated credentials,
 * encryption key, folder filters and alert flags.
 */
package com.syredor.jmap.models.core

/**
 * Every field must be given, because none has a default value.
 */
data class PushRegistration(
    val pushToken: String,
    val credentials: Credentials.Authenticated,
    val encryptionKey: String,
    val folderPreferenceIds: List<String>,
    val contactNotificationsFilter: String,
    val sendEmailAlerts: Boolean,
    val sendEventAlerts: Boolean,
    val deviceId: String
)
