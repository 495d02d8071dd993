package com.syredor.jmap.api

/**
 * Internal data class for the registerDevice API request.
 */
internal data class RegisterDeviceArguments(
    val token: String,
    val encryptionKey: String,
    val filterMailboxIds: List<String>? = null,
    val platform: String = "firebase",
    val sendEmailAlerts: Boolean = true,
    val sendEventAlerts: Boolean = true,
    val filterOnlyContacts: String = "no",
    val sound: String? = null,
    val deviceId: String? = null
)
