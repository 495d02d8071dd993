/*
 * Builds an AccountRepository from injected services at construction and exposes it as session,
 * alongside the notification factory, cookie store and user agent. Parameters not declared with
 * val go only to the repository and are not kept as properties.
 */
package app.account

import com.syredor.jmap.api.JmapApiService
import app.cookies.CookieUtils
import app.network.AppServices
import app.network.FileDownloader
import app.network.NotificationHandler
import app.network.SecretBoxCipher
import app.push.cache.LogOutUseCase
import app.push.cache.UpdateAppShortcutsUseCase
import app.settings.AppSettings
import provider.Factory
import app.provider.MoshiProvider

class SessionComponent(
    val notificationRepository: Factory<NotificationHandler>,
    val webViewCookieStore: CookieUtils,
    val userAgent: String,
    preferencesStore: AppSettings,
    cryptographyManager: SecretBoxCipher,
    attachmentManager: FileDownloader,
    playServicesManager: AppServices,
    jmapApiService: JmapApiService,
    logOutUserUseCase: LogOutUseCase,
    updateAppShortcutsUseCase: UpdateAppShortcutsUseCase,
    transferCookiesUseCase: MoshiProvider,
    migrateSessionUseCase: MoshiProvider
) {
    /**
     * The notification handler is taken from the factory once, here, so the repository keeps the
     * instance obtained at construction; the argument order must match AccountRepository's
     * constructor.
     */
    val session = AccountRepository(
        jmapApiService,
        preferencesStore,
        cryptographyManager,
        attachmentManager,
        playServicesManager,
        notificationRepository.get(),
        logOutUserUseCase,
        updateAppShortcutsUseCase,
        transferCookiesUseCase,
        migrateSessionUseCase
    )
}
