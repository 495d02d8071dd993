package app.util

import app.di.ApplicationHolder
import app.push.cache.LogInUseCase
import inject.MoshiProvider
import injection.Provider

/**
 * Builds the sign-in use case from the settings, the endpoint factory and the JMAP service.
 */
class StorageUtils(
    val index: Int,
    val appHolder: ApplicationHolder,
    val preferences: Provider,
    val jmapApiManager: Provider,
    val jmapApiService: Provider,
) : Provider {
    override fun get(): Any =
        LogInUseCase(MoshiProvider.wrap(preferences), MoshiProvider.wrap(jmapApiManager), MoshiProvider.wrap(jmapApiService))
}
