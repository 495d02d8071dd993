/*
 * Logs a user out by tearing down, in order, everything tied to that user id. It clears the user's
 * notifications and channels, then deletes the system account for the user's stored email, and
 * only after that removes the user from settings. It then refreshes the launcher shortcuts. The
 * account step must run before removeUser, because the account name is read from the session that
 * removeUser deletes.
 */
package app.push.cache

import android.accounts.Account
import android.accounts.AccountManager
import app.network.AccountFinder
import app.network.AppLogger
import app.notification.AccountNotificationCleaner
import app.notification.NotificationChannelDeleter
import app.settings.AppSettings
import com.syredor.app.R
import com.syredor.jmap.models.core.UserId
import coroutines.CoroutineUtils
import inject.MoshiProvider
import locator.ServiceLocator
import provider.Factory
import app.usecase.Predicate
import util.Extensions

class LogOutUseCase(
    val preferenceStore: MoshiProvider<AppSettings>,
    val accountRepository: MoshiProvider<AccountFinder>,
    val clearAccountNotificationsUseCase: Factory<AccountNotificationCleaner>,
    val deleteNotificationChannelUseCase: Factory<NotificationChannelDeleter>,
    val updateAppShortcutsUseCase: Factory<UpdateAppShortcutsUseCase>,
) : Predicate<UserId> {
    fun logOut(params: UserId) {
        clearAccountNotificationsUseCase.get().removeAccountNotifications(params)
        deleteNotificationChannelUseCase.get().deleteChannels(params)
        accountRepository.get().apply {
            // The session's email address is the name the system account was created under, so it
            // is used to find the account.
            val deviceId = (prefs.get() as AppSettings).getSession(params).emailAddress
            // Searches only accounts of this app's account type and matches by exact name, so an
            // account under another type with the same name is ignored.
            val hasAccount = (accountManager.get() as AccountManager)
                .getAccountsByType(ServiceLocator.appContext().getString(R.string.app_id))
                .any { it.name == deviceId }
            AppLogger.logInfo(Extensions.logTag(this), "User $deviceId has account: $hasAccount")
            if (hasAccount) {
                // Rebuilds the Account from the same email and type that were matched, so it names
                // the account just found.
                val success = (accountManager.get() as AccountManager).removeAccountExplicitly(
                    Account(
                        (prefs.get() as AppSettings).getSession(params).emailAddress,
                        ServiceLocator.appContext().getString(R.string.app_id)
                    )
                )
                AppLogger.logInfo(Extensions.logTag(this), "Deleted account(success=$success)")
            } else {
                AppLogger.logInfo(Extensions.logTag(this), "Account doesn't exist")
            }
            // Lists the accounts of this type that remain after removal, to show whether the
            // deletion took effect.
            AppLogger.logInfo(
                Extensions.logTag(this),
                "Accounts=${(accountManager.get() as AccountManager).getAccountsByType(ServiceLocator.appContext().getString(R.string.app_id)).joinToString { it.name }}"
            )
        }
        preferenceStore.get().removeUser(params)
        // Runs after removeUser, so the shortcut refresh reads the settings left after this user
        // is gone.
        CoroutineUtils.execute(updateAppShortcutsUseCase.get())
    }

    override fun invoke(params: UserId) = logOut(params)
}
