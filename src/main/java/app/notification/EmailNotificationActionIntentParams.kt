/*
 * Carries the email action, the email it applies to and the owning user for building a
 * notification action intent.
 */
package app.notification

import com.syredor.app.data.domain.NotificationSettings
import com.syredor.app.data.domain.notifications.Email
import com.syredor.jmap.models.core.UserId

data class EmailNotificationActionIntentParams(
    val action: NotificationSettings.EmailAction,
    val email: Email,
    val userId : UserId
) : NotificationIntentParams
