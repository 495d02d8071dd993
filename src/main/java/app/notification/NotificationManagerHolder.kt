/*
 * Wraps a single compat notification manager so it can be passed around.
 */
package app.notification

import notificationcompat.CompatNotificationManager

class NotificationManagerHolder(
    @JvmField val notificationManager: CompatNotificationManager,
)
