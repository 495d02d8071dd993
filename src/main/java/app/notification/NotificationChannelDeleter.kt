/*
 * Deletes a user's default and calendar notification channels by id.
 */
package app.notification

import app.usecase.Predicate
import com.syredor.jmap.models.core.UserId
import notificationcompat.CompatNotificationManager

class NotificationChannelDeleter(
    private val notificationManager: CompatNotificationManager,
) : Predicate<UserId?> {
    override fun invoke(userId: UserId?) {
        deleteChannels(userId)
    }

    fun deleteChannels(userId: UserId?) {
        // With user "u1" the ids are "u1.default" and "u1.calendar". A null user gives the
        // unprefixed "default" and "calendar".
        val defaultChannel = userId?.run {
            "${rawValue.orEmpty()}.default"
        } ?: "default"

        val calendarChannel = userId?.run {
            "${rawValue.orEmpty()}.calendar"
        } ?: "calendar"

        val actualNotificationManager = notificationManager.b
        actualNotificationManager.deleteNotificationChannel(defaultChannel)
        actualNotificationManager.deleteNotificationChannel(calendarChannel)
    }
}
