/*
 * Reports whether notifications are enabled by reading the manager's current status on each call;
 * a null status counts as disabled.
 */
package app.notification

import notificationcompat.CompatNotificationManager
import app.domain.Predicate

class NotificationEnabledCheck(
    @JvmField val notificationManager: CompatNotificationManager,
) : Predicate<Unit, Boolean> {
    override fun isEnabled(params: Unit): Boolean {
        val status = notificationManager.currentStatus()
        return status != null && status.enabled
    }
}
