package app.push

import android.app.Notification
import com.syredor.app.data.domain.notifications.PushNotificationAlert

/**
 * One notification to post under id; alert is the push alert it shows, null for a group summary.
 */
data class NotificationRequest(
    val id: Int,
    val notification: Notification,
    val alert: PushNotificationAlert? = null,
)
