/*
 * FeatureProvider's index 3, moved here unchanged: an image-loading pipeline (squishers over an
 * OkHttp downloader, a file store, a disk cache and a bounded priority executor) built from
 * imageloading.*, filestore.AndroidFileStore and concurrent.PriorityThreadFactory, which exist
 * nowhere. Nothing in the graph asks for it (the app squishes images with image.squish.Squisher,
 * ValueProvider's last index), so this file stays out of the build.
 */
package app.di

import concurrent.PriorityThreadFactory
import filestore.AndroidFileStore
import imageloading.BoundedExecutor
import imageloading.DiskCache
import imageloading.ImageSquisher
import imageloading.ImageSquisherImpl
import imageloading.OkHttpDownloader
import okhttp3.OkHttpClient
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.TimeUnit
import injection.Provider

class FoldedFeatureProviderBranches(
    val appHolder: ApplicationHolder,
    val dependency: Provider,
    val index: Int
) : Provider {
    override fun get(): Any? {
        return when (index) {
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
            else -> null
        }
    }
}
