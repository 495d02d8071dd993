package app.di

import android.content.Context
import app.lock.LockedStateCheck
import app.push.cache.InitialsIconFactory
import app.settings.AppSettings
import concurrent.PriorityThreadFactory
import filestore.AndroidFileStore
import imageloading.BoundedExecutor
import imageloading.DiskCache
import imageloading.ImageSquisher
import imageloading.ImageSquisherImpl
import imageloading.OkHttpDownloader
import injection.MoshiProvider
import injection.Provider
import app.notification.GetNotificationIdUseCase
import app.notification.NotificationPendingIntentFactory
import okhttp3.OkHttpClient
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit

class FeatureProvider(
    val appHolder: ApplicationHolder,
    val dependency: Provider,
    val index: Int
) : Provider {
    /**
     * Every branch builds a new object per call; index 3 creates a new executor and disk cache
     * each time.
     */
    override fun get(): Any {
        return when (index) {
            0 -> NotificationPendingIntentFactory(
                appHolder.app,
                dependency.get() as GetNotificationIdUseCase
            )
            1 -> InitialsIconFactory(
                appHolder.app,
                MoshiProvider.wrap(dependency)
            )
            2 -> LockedStateCheck(
                appHolder.app,
                MoshiProvider.wrap(dependency)
            )
            // Builds an image pipeline in which the outer and inner squisher share one file store
            // and one disk cache.
            3 -> {
                val client = dependency.get() as OkHttpClient
                val context = appHolder.app.applicationContext
                val byteStringImageDownloader = OkHttpDownloader(client)
                val androidFileStore = AndroidFileStore(context)
                // PriorityBlockingQueue orders waiting tasks by priority, not arrival, and
                // requires the queued tasks to be comparable.
                val boundedExecutor = BoundedExecutor(
                    3, 3, 0, TimeUnit.MILLISECONDS, PriorityBlockingQueue(),
                    PriorityThreadFactory(1)
                )
                val diskCache = DiskCache(androidFileStore)
                ImageSquisher(
                    context,
                    ImageSquisherImpl(
                        context, boundedExecutor,
                        ImageSquisher.defaultOptions, byteStringImageDownloader, androidFileStore, diskCache
                    ), androidFileStore, diskCache
                )
            }
            else -> {
                val moshiAdapter = MoshiProvider.wrap(dependency)
                val context: Context = appHolder.app
                // Settings are stored under the app's private files directory.
                val filesDir = context.filesDir
                AppSettings(context, filesDir, moshiAdapter)
            }
        }
    }
}
