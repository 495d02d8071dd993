package app.notification

import app.compat.CompatNotificationManager

/**
 * Holds one CompatNotificationManager, exposed directly as a JVM field.
 */
class NotificationManagerHolder(
    @JvmField val notificationManager: CompatNotificationManager,
)
