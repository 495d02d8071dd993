/*
 * Combines two upstream providers, first and second, into one of three services picked by index:
 * an account finder, a JMAP API service, or, for any other index, a notification remover.
 */
package app.di

import app.network.AccountFinder
import app.network2.ApiEndpointFactory
import app.settings.AppSettings
import com.syredor.jmap.api.JmapApiService
import injection.MoshiProvider
import injection.Provider
import notificationcompat.CompatNotificationManager
import app.notification.GetNotificationIdUseCase
import app.notification.RemoveNotificationsUseCase

class DependentServiceProvider(
    appHolder: ApplicationHolder,
    val first: Provider,
    val second: Provider,
    val index: Int
) : Provider {
    override fun get(): Any {
        return when (index) {
            0 -> AccountFinder(
                MoshiProvider.wrap(first),
                second
            )
            1 -> {
                val adapterHolder = first.get() as ApiEndpointFactory
                val sessionStore = MoshiProvider.wrap<Any>(
                    second
                )
                // The endpoints target the apiUrl read from the AppSettings held in the factory's
                // devicePreferenceStore, so the service uses whatever URL is stored when get()
                // runs.
                val lazyEndpoints = adapterHolder.createEndpoints((adapterHolder.devicePreferenceStore.get() as AppSettings).apiUrl)
                JmapApiService(lazyEndpoints.configurator, lazyEndpoints.api, lazyEndpoints.blobApi)
            }
            else -> RemoveNotificationsUseCase(
                first.get() as CompatNotificationManager,
                second.get() as GetNotificationIdUseCase
            )
        }
    }
}
