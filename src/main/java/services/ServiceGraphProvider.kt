/*
 * Acts as a graph provider that builds a NotificationHandler on each get. It takes the application
 * from the holder, pulls its other dependencies from the providers it was built with, and casts
 * each one to the type the handler is constructed with. The providers themselves are resolved only
 * at get time, not when this object is made.
 */
package services

import app.di.ApplicationHolder
import app.network.NotificationHandler
import app.notification.NotificationChannelCreator
import app.notification.NotificationChannelDeleter
import app.notification.NotificationEnabledCheck
import app.notification.PushNotificationFactory
import app.notification.RemoveNotificationsUseCase
import app.notification.ShowNotificationsUseCase
import app.notification.UpdateNotificationsUseCase
import app.push.cache.LogOutUseCase
import app.settings.AppSettings
import injection.Provider

/**
 * Builds the notification handler from the notification use cases of the graph.
 */
class ServiceGraphProvider(
    val appHolder: ApplicationHolder,
    val preferences: Provider,
    val createChannel: Provider,
    val deleteChannel: Provider,
    val buildNotification: Provider,
    val showNotifications: Provider,
    val removeNotifications: Provider,
    val notificationId: Provider,
    val updateNotifications: Provider,
    val badgesEnabled: Provider,
    val logOutUser: Provider,
) : Provider {
    /**
     * Each call builds a new handler. A provider that hands out an object of another type fails
     * here with a ClassCastException, and because the arguments are positional they must stay in
     * this order.
     */
    override fun get(): Any = NotificationHandler(
        appHolder.app,
        preferences.get() as AppSettings,
        createChannel.get() as NotificationChannelCreator,
        deleteChannel.get() as NotificationChannelDeleter,
        buildNotification.get() as PushNotificationFactory,
        showNotifications.get() as ShowNotificationsUseCase,
        removeNotifications.get() as RemoveNotificationsUseCase,
        updateNotifications.get() as UpdateNotificationsUseCase,
        badgesEnabled.get() as NotificationEnabledCheck,
        logOutUser.get() as LogOutUseCase,
    )
}
