package app.backend

import app.account.AccountRepository
import app.notification.ConvertPushNotificationUseCase
import app.push.cache.EmailCacheFetcher
import javax.inject.Provider

/**
 * The push use cases, built from the service holder on each get(): 0 converts a push, 1 caches
 * the alerted email.
 */
class ServiceProvider(private val serviceHolder: ServiceHolder, private val kind: Int) : Provider<Any> {
    override fun get(): Any = when (kind) {
        0 -> ConvertPushNotificationUseCase(serviceHolder.cryptographyManager, serviceHolder.moshi)
        else -> EmailCacheFetcher(serviceHolder.servicesContainer.session as AccountRepository)
    }
}
