package com.syredor.app.data.domain.notifications

import app.alerts.AlertType
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.Json

sealed class PushNotificationAlert {
    abstract val type: AlertType
    abstract val userId: UserId?

    /**
     * Email and calendar alerts both take their payload from the JSON key "alert".
     */
    data class EmailAlert(
        override val userId: UserId,
        @Json(name = "alert")
        val email: Email,
    ) : PushNotificationAlert() {
        override val type = AlertType.EMAIL
    }

    data class CalendarAlert(
        override val userId: UserId,
        @Json(name = "alert")
        val event: Event,
    ) : PushNotificationAlert() {
        override val type = AlertType.CALENDAR
    }

    data class EncryptedAlert(
        val message: Message,
    ) : PushNotificationAlert() {
        override val type = AlertType.ENCRYPTED
        /**
         * A push that could not be decrypted names no user: its alert is shown in the group
         * without a user. Outside the constructor, so equals and hashCode ignore it.
         */
        override val userId: UserId? = null
    }
}
