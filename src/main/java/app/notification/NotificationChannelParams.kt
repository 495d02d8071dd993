/*
 * Pairs a user id with a display name as one immutable value.
 */
package app.notification

import com.syredor.jmap.models.core.UserId

data class NotificationChannelParams(
        val userId: UserId,
        val displayName: String
)
