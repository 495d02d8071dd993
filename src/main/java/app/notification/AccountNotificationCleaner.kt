/*
 * Removes notifications for one signed-in account, or every notification when no user is given.
 * The user id leads through the stored session to an authenticated account id. Active
 * notifications are then scanned for an account extra equal to that id, and the email and calendar
 * event ids in their extras go in one list to the removal use case. invoke only forwards to
 * removeAccountNotifications.
 */
package app.notification

import app.network.AppLogger
import app.settings.AppSettings
import app.usecase.Predicate
import com.syredor.jmap.models.calendar.CalendarEventId
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import notificationcompat.CompatNotificationManager
import util.Extensions

class AccountNotificationCleaner(
    private val notificationManager: CompatNotificationManager,
    private val preferenceStore: AppSettings,
    private val activeNotificationExtractor: NotificationManagerHolder,
    private val removeNotificationsUseCase: RemoveNotificationsUseCase
) : Predicate<UserId?> {
    override fun invoke(userId: UserId?) {
        removeAccountNotifications(userId)
    }

    fun removeAccountNotifications(userId: UserId?) {
        fun clearAllNotifications() {
            AppLogger.logInfo(Extensions.logTag(this), "Clearing all notifications")
            notificationManager.b.cancelAll()
        }

        // A null user id takes the cancel-all path and returns, so nothing below runs without a
        // user.
        userId ?: run {
            clearAllNotifications()
            return
        }

        val userSession = preferenceStore.getSession(userId)
        val accountId = when (val credentials = userSession.accountSession.credentials()) {
            is Credentials.Authenticated -> credentials.accountId
            else -> null
        }

        // Credentials that are not Authenticated yield no account id, and then nothing is removed.
        accountId ?: return

        // Collect the email and calendar event ids of active notifications that belong to this account
        val (emailIds, calendarEventIds) = activeNotificationExtractor.notificationManager.b.activeNotifications
            .orEmpty()
            .fold(mutableListOf<EmailId>() to mutableListOf<CalendarEventId>()) { (emailIds, eventIds), sbn ->
                val extras = sbn.notification.extras
                val rawAccountId = extras.getString("com.syredor.app.ACCOUNT_ID")
                // Notifications without the account extra are skipped. For a match, a missing
                // email or event extra adds nothing, so one notification can add zero, one or two
                // ids.
                if (rawAccountId != null && AccountId(rawAccountId) == accountId) {
                    extras.getString("com.syredor.app.EMAIL_ID")?.let { emailIds.add(EmailId(it)) }
                    extras.getString("com.syredor.app.CALENDAR_EVENT_ID")?.let { eventIds.add(CalendarEventId(it)) }
                }
                emailIds to eventIds
            }

        // The combined list puts email ids before event ids, and an empty list is still passed on.
        val notificationIds = emailIds + calendarEventIds

        removeNotificationsUseCase(notificationIds)
    }
}
