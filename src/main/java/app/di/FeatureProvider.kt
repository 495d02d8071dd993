/*
 * Pairs the application context with one upstream provider to build, by index, a notification
 * intent factory, an icon provider, a lock-state check or, for any other index, AppSettings. Only
 * index 0 calls dependency.get() directly; the others pass a MoshiProvider wrapper of it.
 */
package app.di

import android.content.Context
import app.lock.LockedStateCheck
import app.notification.GetNotificationIdUseCase
import app.notification.NotificationPendingIntentFactory
import app.push.cache.NotificationIconProvider
import app.settings.AppSettings
import com.squareup.moshi.Moshi
import injection.MoshiProvider
import injection.Provider

class FeatureProvider(
    val appHolder: ApplicationHolder,
    val dependency: Provider,
    val index: Int
) : Provider {
    override fun get(): Any {
        return when (index) {
            0 -> NotificationPendingIntentFactory(
                appHolder.app,
                dependency.get() as GetNotificationIdUseCase
            )
            1 -> NotificationIconProvider(
                appHolder.app,
                MoshiProvider.wrap(dependency)
            )
            2 -> LockedStateCheck(
                appHolder.app,
                MoshiProvider.wrap(dependency)
            )
            else -> {
                val moshiAdapter = MoshiProvider.wrap<Moshi>(dependency)
                val context: Context = appHolder.app
                // AppSettings receives the app-private files directory from the Context.
                val filesDir = context.filesDir
                AppSettings(context, filesDir, moshiAdapter)
            }
        }
    }
}
