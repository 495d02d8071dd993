package di

import app.di.ApplicationHolder
import app.lock.AppUnlocker
import app.push.cache.UpdateAppShortcutsUseCase
import inject.MoshiProvider
import injection.Provider

/**
 * Index 0 builds the unlock use case (lock state, biometric prompt); any other index the
 * launcher-shortcut update (settings, shortcut icons).
 */
class PairedDependencyProvider(
    val appHolder: ApplicationHolder,
    val first: Provider,
    val second: Provider,
    val index: Int,
) : Provider {
    override fun get(): Any = when (index) {
        0 -> AppUnlocker(appHolder.app, MoshiProvider.wrap(first), MoshiProvider.wrap(second))
        else -> UpdateAppShortcutsUseCase(appHolder.app, MoshiProvider.wrap(first), MoshiProvider.wrap(second))
    }
}
