/*
 * Wires four upstream providers, by index, into a notification cleaner, a contacts permission
 * checker, the ApiEndpointFactory or, for any index above 2, a notification updater. Each
 * provider's role depends on the index. For example, first supplies a CompatNotificationManager
 * for index 0 but AppSettings for index 3, so each instance must be built with providers that
 * match its index.
 */
package app.di

import app.network.ContactsPermissionChecker
import app.network2.ApiEndpointFactory
import app.settings.AppSettings
import com.syredor.jmap.api.JmapApiService
import com.squareup.moshi.Moshi
import injection.MoshiProvider
import injection.Provider
import notificationcompat.CompatNotificationManager
import app.notification.AccountNotificationCleaner
import app.notification.NotificationManagerHolder
import app.notification.RemoveNotificationsUseCase
import app.notification.UpdateNotificationsUseCase
import okhttp3.OkHttpClient

class UseCaseProvider(
    appHolder: ApplicationHolder,
    val first: Provider,
    val second: Provider,
    val third: Provider,
    val fourth: Provider,
    val index: Int
) : Provider {
    override fun get(): Any {
        return when (index) {
            0 -> AccountNotificationCleaner(
                first.get() as CompatNotificationManager,
                second.get() as AppSettings,
                third.get() as NotificationManagerHolder,
                fourth.get() as RemoveNotificationsUseCase
            )
            1 -> ContactsPermissionChecker(
                MoshiProvider.wrap(first),
                MoshiProvider.wrap(second),
                third,
                MoshiProvider.wrap(
                    fourth
                )
            )
            2 -> {
                // Reads its providers in the order first, fourth, second, third: Moshi comes from
                // fourth, and the two OkHttpClient values come from second and third.
                ApiEndpointFactory(
                    MoshiProvider.wrap(
                        first
                    ),
                    fourth.get() as Moshi,
                    second.get() as OkHttpClient, third.get() as OkHttpClient
                )
            }
            else -> UpdateNotificationsUseCase(
                first.get() as AppSettings,
                second.get() as JmapApiService,
                third.get() as NotificationManagerHolder,
                fourth.get() as RemoveNotificationsUseCase
            )
        }
    }
}
