/*
 * Returns, by index, the CookieUtils object, a notification-id use case, an image source, the
 * JobScheduler system service or, for any index above 3, package version info.
 */
package app.di

import android.app.job.JobScheduler
import app.cookies.CookieUtils
import app.imagecache.ImageSourceProvider
import app.network.PackageVersionInfo
import injection.Provider
import app.notification.GetNotificationIdUseCase
import preconditions.checkNotNullValue

class SystemServiceProvider(val appHolder: ApplicationHolder, val index: Int) :
    Provider {
    override fun get(): Any {
        return when (index) {
            // Returns CookieUtils itself, so every call yields the same object.
            0 -> CookieUtils
            1 -> GetNotificationIdUseCase()
            2 -> ImageSourceProvider(appHolder.app)
            3 -> (appHolder.app.getSystemService("jobscheduler") as JobScheduler).checkNotNullValue()
            else -> PackageVersionInfo(appHolder.app)
        }
    }
}
