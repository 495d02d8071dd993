/*
 * Bundles a calendar notification action with the event and user it applies to, so a PendingIntent
 * can be made from it; toString replaces the data-class default label.
 */
package app.notification

import com.syredor.app.data.domain.NotificationSettings
import com.syredor.app.data.domain.notifications.Event
import com.syredor.jmap.models.core.UserId

data class CalendarActionIntent(
    val action: NotificationSettings.CalendarAction,
    val event: Event,
    val userId: UserId,
) : NotificationIntentParams {
    override fun toString(): String =
        "CalendarNotificationActionIntentParams(action=$action, event=$event, userId=$userId)"
}
