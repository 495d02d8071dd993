/*
 * Keeps push alerts in an in-memory store and turns each update into shown notifications through
 * the factory and the show use case. removeEmailAlerts edits the same alert list and then removes
 * the system notifications for the given ids, so stored alerts and notifications on screen change
 * together.
 */
package app.network

import android.content.Context
import app.alerts.PushAlertStore
import app.notification.NotificationChannelCreator
import app.notification.NotificationChannelDeleter
import app.notification.NotificationEnabledCheck
import app.notification.PushNotificationFactory
import app.notification.RemoveNotificationsUseCase
import app.notification.ShowNotificationsUseCase
import app.notification.UpdateNotificationsUseCase
import app.push.cache.LogOutUseCase
import app.settings.AppSettings
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import com.syredor.jmap.models.core.JmapId

class NotificationHandler(
    val context: Context,
    val preferenceStore: AppSettings,
    val createNotificationChannelUseCase: NotificationChannelCreator,
    deleteNotificationChannelUseCase: NotificationChannelDeleter,
    val buildNotificationUseCase: PushNotificationFactory,
    val showNotificationUseCase: ShowNotificationsUseCase,
    val removeNotificationsUseCase: RemoveNotificationsUseCase,
    val updateNotificationsUseCase: UpdateNotificationsUseCase,
    val areBadgesEnabledUseCase: NotificationEnabledCheck,
    val logOutUserUseCase: LogOutUseCase
) {
    val pushAlertStore = PushAlertStore()

    init {
        // Subscribed for the handler's whole life; each emission is built into notifications and
        // shown.
        pushAlertStore.pushAlertUpdates.subscribe { showNotificationUseCase(buildNotificationUseCase.buildNotifications(it)) }
    }

    fun removeEmailAlerts(emailIds: List<JmapId>) {
        emailIds.forEach { emailId ->
            val raw = emailId.rawValue
            val pushAlerts = pushAlertStore.alerts
            // If the store holds no alert list, this id is skipped.
            val mutableList = pushAlerts.value?.toMutableList() ?: return@forEach
            val found =
                mutableList.filterIsInstance<PushNotificationAlert.EmailAlert>()
                    .firstOrNull { it.email.emailId.rawValue == raw }
                    ?: return@forEach
            // Only the first matching email alert is removed per id, and the shortened list is
            // published once for each removed id.
            mutableList.remove(found)
            pushAlerts.onNext(mutableList)
        }
        // Called with every id, whether or not a stored alert matched it.
        removeNotificationsUseCase(emailIds)
    }
}
