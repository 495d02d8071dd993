package com.syredor.app.data.domain.notifications

import app.alerts.AlertType
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.Json

sealed class PushNotificationAlert {
    abstract val type: AlertType
    abstract val userId: UserId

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
         * Because this is outside the constructor, equals and hashCode ignore it; reading it
         * before it is set throws.
         */
        override lateinit var userId: UserId
            private set
    }
}
