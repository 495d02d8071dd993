/*
 * Builds one of five values from a single upstream provider, chosen by index. Index 2 yields the
 * app's User-Agent string, the only String among them.
 */
package app.di

import android.os.Build
import app.account.AccountRepository
import app.imagecache.ImageSourceProvider
import app.lock.BiometricController
import app.network.PackageVersionInfo
import app.push.cache.SyreDorRepositoryHolder
import app.push.cache.GetStartUrlForUserUseCase
import app.settings.AppSettings
import image.squish.Squisher
import injection.MoshiProvider
import injection.Provider
import preconditions.checkNotNullValue

class ValueProvider(
    appHolder: ApplicationHolder,
    val dependency: Provider,
    val index: Int
) : Provider {
    override fun get(): Any {
        return when (index) {
            0 -> BiometricController(MoshiProvider.wrap(dependency))
            1 -> GetStartUrlForUserUseCase(dependency.get() as AppSettings)
            // Spaces in the version name become hyphens. For example, version "2.1 beta" on SDK 34
            // gives "Syredor/android/2.1-beta/34".
            2 -> {
                ((dependency.get() as PackageVersionInfo).versionName.replace(" ", "-")).let {
                    "Syredor/android/$it/${Build.VERSION.SDK_INT}".checkNotNullValue()
                }
            }
            3 -> SyreDorRepositoryHolder(dependency.get() as AccountRepository)
            else -> Squisher(dependency.get() as List<ImageSourceProvider>)
        }
    }
}
