package notifications

import android.content.Context
import android.content.Intent
import app.receivers.NotificationReceiverIntents
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId

object NotificationIntents {
    /** The intent that clears the notification of [emailId] (sent to the notification receiver). */
    @JvmStatic
    fun dismissIntent(userId: UserId, emailId: EmailId, context: Context): Intent =
        NotificationReceiverIntents.skipOrMarkAsRead(userId, emailId, context)
}
