/*
 * Registers the notification channels for one user. It adds a shared "general" channel when a()
 * returns null, a channel group for the user, and high-importance email and calendar channels.
 * buildChannel describes one channel per alert type, and createChannels turns each description
 * into a platform channel through a() and registers them together.
 */
package app.notification

import android.app.NotificationChannelGroup
import android.app.NotificationManager
import android.os.Build
import app.alerts.AlertType
import app.network.AppLogger
import app.usecase.Predicate
import com.syredor.jmap.models.core.UserId
import notificationcompat.CompatNotificationManager
import g0.j_2
import util.Extensions

class NotificationChannelCreator(
    private val notificationManager: CompatNotificationManager,
) : Predicate<NotificationChannelParams> {
    fun buildChannel(
        userId: UserId?,
        alertType: AlertType,
    ): j_2 {
        return j_2(
            buildString {
                // Channel ids take the form "<user raw id>.<alert channelId>", so two users with
                // different raw ids get different ids for the same alert type.
                append(userId?.rawValue.orEmpty())
                append(".")
                append(alertType.channelId)
            },
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            b = alertType.channelName
            d = alertType.channelDescription
            // A null userId throws NullPointerException here, so callers must pass a user even
            // though the id prefix above tolerates null.
            e = userId!!.rawValue
            k = true
        }
    }

    override fun invoke(params: NotificationChannelParams) {
        createChannels(params)
    }

    fun createChannels(params: NotificationChannelParams) {
        val userId = params.userId
        val userName = params.displayName

        val defaultChannel = notificationManager.a()
        val actualNotificationManager = notificationManager.b

        // The "general" channel is created only when a() returns null.
        if (defaultChannel == null) {
            actualNotificationManager.createNotificationChannel(
                j_2(
                    "general",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    b = "General"
                    k = true
                }.a(),
            )
        }

        // One channel group per user, named after the user
        val groupBuilder = a0.c_2(userId.rawValue, 7).apply {
            k_2 = userName
        }
        // The display name assigned above becomes the group's name, since it is the second
        // constructor argument.
        val group = NotificationChannelGroup(groupBuilder.j as String?, groupBuilder.k_2 as CharSequence?)
        // The g0.k call runs only on Android P and later, and the group is registered either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            g0.k.a(group)
        }
        actualNotificationManager.createNotificationChannelGroup(group)

        val emailChannels = listOf(
            buildChannel(
                userId = userId,
                alertType = AlertType.EMAIL,
            ),
            buildChannel(
                userId = userId,
                alertType = AlertType.CALENDAR,
            ),
        )

        when {
            emailChannels.isNotEmpty() -> {
                // Both channels are registered in a single call.
                actualNotificationManager.createNotificationChannels(
                    emailChannels.map { channel -> channel.a() },
                )
            }
        }

        AppLogger.logInfo(Extensions.logTag(this), "Successfully created notification channels")
    }
}
