/*
 * Builds a new SessionComponent on every get(). Most dependencies are fetched at once and cast to
 * the type the component takes, so a provider of the wrong type fails with ClassCastException
 * inside get(). The notification repository, cookie transfer and session migration providers are
 * instead wrapped by MoshiProvider.wrap, which calls their get() only on first use and keeps that
 * value.
 */
package di

import app.account.SessionComponent
import app.cookies.CookieUtils
import app.di.ApplicationHolder
import app.network.AppServices
import app.network.FileDownloader
import app.network.SecretBoxCipher
import app.push.cache.LogOutUseCase
import app.push.cache.UpdateAppShortcutsUseCase
import app.settings.AppSettings
import com.syredor.jmap.api.JmapApiService
import inject.MoshiProvider
import injection.Provider

/**
 * Builds a signed-in session's component (and with it the account repository).
 */
class MultiDependencyProvider(
    val appHolder: ApplicationHolder,
    val notificationRepository: Provider,
    val cookieStore: Provider,
    val preferences: Provider,
    val cryptographyManager: Provider,
    val attachmentManager: Provider,
    val playServicesManager: Provider,
    val jmapApiService: Provider,
    val jmapApiManager: Provider,
    val userAgent: Provider,
    val logOutUser: Provider,
    val updateAppShortcuts: Provider,
    val transferCookies: Provider,
    val migrateSession: Provider,
) : Provider {
    /**
     * userAgent must supply a String. The three wrapped providers are not called here, so their
     * failures surface later, at first use inside the session.
     */
    override fun get(): Any = SessionComponent(
        MoshiProvider.wrap(notificationRepository),
        cookieStore.get() as CookieUtils,
        userAgent.get() as String,
        preferences.get() as AppSettings,
        cryptographyManager.get() as SecretBoxCipher,
        attachmentManager.get() as FileDownloader,
        playServicesManager.get() as AppServices,
        jmapApiService.get() as JmapApiService,
        logOutUser.get() as LogOutUseCase,
        updateAppShortcuts.get() as UpdateAppShortcutsUseCase,
        MoshiProvider.wrap(transferCookies),
        MoshiProvider.wrap(migrateSession),
    )
}
