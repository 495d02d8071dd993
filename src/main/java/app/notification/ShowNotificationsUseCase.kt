/*
 * Posts each requested notification unless the system reports notifications disabled, in which
 * case the whole batch is dropped. Requests whose extras set the side-channel flag are sent as a
 * message instead, and any notification already posted under that id is cancelled. All other
 * requests are posted directly with a null tag.
 */
package app.notification

import app.network.AppLogger
import app.push.NotificationRequest
import app.usecase.Predicate
import g0.a0_2
import g0.d0_2
import notificationcompat.CompatNotificationManager
import util.Extensions

class ShowNotificationsUseCase(private val notificationManager: CompatNotificationManager) : Predicate<List<NotificationRequest>> {

    override fun invoke(params: List<NotificationRequest>) {
        val notificationNativeManager = notificationManager.b

        val notificationsEnabled = notificationNativeManager.areNotificationsEnabled()

        if (!notificationsEnabled) {
            return
        }

        for ((id, notification, isPush) in params) {
            AppLogger.logInfo(
                Extensions.logTag(this),
                "Adding notification(id:$id,push:$isPush"
            )

            // A missing extras bundle or a missing key counts as false, so such requests take the
            // direct path.
            val useSideChannel =
                notification.extras?.getBoolean("android.support.useSideChannel") ?: false
            if (useSideChannel) {
                // Let's send the notification to side channel
                val sideChannelNotification = a0_2(
                    notificationManager.a.packageName,
                    id,
                    notification
                )
                synchronized(CompatNotificationManager.f) {
                    // g is created on first use inside the lock on f, so concurrent calls share
                    // one instance.
                    if (CompatNotificationManager.g == null) {
                        CompatNotificationManager.g =
                            d0_2(notificationManager.a.applicationContext)
                    }
                    CompatNotificationManager.g.j.obtainMessage(
                        0, sideChannelNotification
                    ).sendToTarget()
                }
                // Remove any posted notifications with the same id.
                notificationNativeManager.cancel(null, id)
            } else {
                // With a null tag the id alone identifies the notification, so posting the same id
                // again replaces the earlier one.
                notificationNativeManager.notify(null, id, notification)
            }
        }
    }

}
