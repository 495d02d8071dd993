package app.receivers

import android.content.Context
import android.content.Intent
import com.syredor.app.application.receivers.NotificationReceiver
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId

/**
 * Broadcast intents for NotificationReceiver that carry one email of one user.
 */
object NotificationReceiverIntents {
    @JvmStatic
    fun markAsRead(userId: UserId, emailId: EmailId, context: Context): Intent =
        intent("com.syredor.core.notificationService.markMessageRead", userId, emailId, context)

    /**
     * Skipping an email clears its notification and leaves the email as it is.
     */
    @JvmStatic
    fun skipOrMarkAsRead(userId: UserId, emailId: EmailId, context: Context): Intent =
        intent("com.syredor.core.notificationService.removeNotifications", userId, emailId, context)

    private fun intent(action: String, userId: UserId, emailId: EmailId, context: Context): Intent =
        Intent(context, NotificationReceiver::class.java).apply {
            this.action = action
            putExtra("userId", userId.rawValue)
            putExtra("emailId", emailId.rawValue)
        }
}
