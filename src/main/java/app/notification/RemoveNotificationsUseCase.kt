package app.notification

import android.service.notification.StatusBarNotification
import app.network.AppLogger
import app.usecase.Predicate
import com.syredor.jmap.models.core.JmapId
import notificationcompat.CompatNotificationManager
import util.Extensions

class RemoveNotificationsUseCase(
        private val notificationManager: CompatNotificationManager,
        private val getNotificationIdUseCase: GetNotificationIdUseCase
) : Predicate<List<JmapId>> {
    // Notifications are grouped by group key; a group that would keep only one
    // notification after the cancellation gets that notification cancelled too.
    override fun invoke(params: List<JmapId>) {
        val idsToCancel = params.map { getNotificationIdUseCase(it) }

        val nativeManager = notificationManager.b

        // A null list of active notifications counts as none, so only the targeted ids get
        // cancelled.
        val groupKey2Ids = nativeManager.activeNotifications?.asList().orEmpty()
                .groupBy { it.groupKey }
                .mapValues { it.value.map(StatusBarNotification::getId) }

        for ((_, notifications) in groupKey2Ids) {
            // Groups that would end up empty or keep two or more are left alone.
            val countAfterCancellation = notifications.count { it !in idsToCancel }
            // Only one notification of the group would stay, so cancel it as well
            if (countAfterCancellation == 1 && notifications.size > countAfterCancellation) {
                // Since the count is exactly 1, this yields a single id.
                val idOfOnlyLeftNotification = notifications.filter {
                    it !in idsToCancel
                }
                for (idOfOnlyLeftNotif in idOfOnlyLeftNotification) {
                    AppLogger.logInfo(
                            Extensions.logTag(this),
                            "Canceling group notification: $idOfOnlyLeftNotif"
                    )
                    // Null tag, matching the null tag used when posting in
                    // ShowNotificationsUseCase.
                    nativeManager.cancel(null, idOfOnlyLeftNotif)
                }
            }
        }

        // Now, finally cancel targeted notifications
        for (id in idsToCancel) {
            AppLogger.logInfo(Extensions.logTag(this), "Cancelling notification: $id")
            nativeManager.cancel(null, id)
        }
    }
}
