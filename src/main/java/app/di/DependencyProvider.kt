/*
 * Builds one of several notification, image or session objects from a single upstream provider,
 * chosen by index. Each branch casts the result of dependency.get() to the type it needs, so the
 * index and the dependency must match or a ClassCastException is thrown. Indexes above 7 fall
 * through to a one-element ImageSourceProvider list.
 */
package app.di

import app.account.SessionComponent
import app.imagecache.ImageSourceProvider
import app.push.cache.MigrateSessionUseCase
import image.squish.SquishTrigger
import injection.MoshiProvider
import injection.Provider
import notificationcompat.CompatNotificationManager
import app.notification.NotificationChannelCreator
import app.notification.NotificationChannelDeleter
import app.notification.NotificationEnabledCheck
import app.notification.NotificationManagerHolder
import app.notification.ShowNotificationsUseCase
import preconditions.checkNotNullValue

class DependencyProvider(
    appHolder: ApplicationHolder,
    val dependency: Provider,
    val index: Int
) : Provider {
    override fun get(): Any {
        return when (index) {
            0 -> NotificationManagerHolder(dependency.get() as CompatNotificationManager)
            1 -> NotificationEnabledCheck(
                dependency.get() as CompatNotificationManager
            )
            2 -> SquishTrigger(dependency.get() as List<ImageSourceProvider>)
            3 -> NotificationChannelCreator(dependency.get() as CompatNotificationManager)
            4 -> NotificationChannelDeleter(
                dependency.get() as CompatNotificationManager
            )
            // Index 5 passes the dependency through MoshiProvider.wrap instead of calling get()
            // here.
            5 -> MigrateSessionUseCase(MoshiProvider.wrap(dependency))
            6 -> (dependency.get() as SessionComponent).session.checkNotNullValue()
            7 -> ShowNotificationsUseCase(dependency.get() as CompatNotificationManager)
            else -> listOf(dependency.get() as ImageSourceProvider).checkNotNullValue()
        }
    }
}
