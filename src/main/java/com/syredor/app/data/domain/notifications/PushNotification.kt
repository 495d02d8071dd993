/*
 * Closed set of push notification kinds: an alert with payload, message, optional typed alert and
 * id, a badge count, or a per-user content-available signal.
 */
package com.syredor.app.data.domain.notifications

import com.syredor.jmap.models.core.UserId

sealed class PushNotification {
    data class Alert(
        val payload: Map<String, String>,
        val message: Message,
        val notification: PushNotificationAlert?,
        val messageId: String,
    ) : PushNotification()

    data class Badge(val count: Int) : PushNotification()

    data class ContentAvailable(
        val userId: UserId,
    ) : PushNotification()
}
