package app.usecase

import app.push.NotificationRequest

/**
 * Builds the notifications to post for a value.
 */
interface NotificationFactory<in T> {
    fun buildNotifications(value: T): List<NotificationRequest>
}
