/*
 * Looks up the Android system account that belongs to a user: the user's session supplies an
 * e-mail address, and the account of the app's own account type with exactly that name is
 * returned, or null when none has it.
 */
package app.network

import android.accounts.Account
import android.accounts.AccountManager
import app.core.ServiceLocator
import app.inject.MoshiProvider
import injection.Provider as Factory
import app.settings.AppSettings
import app.settings.UserSettings
import com.syredor.app.R
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.models.core.UserId

class AccountFinder(
    val prefs: MoshiProvider,
    val accountManager: Factory
) {
    fun findAccount(userId: UserId): Account? {
        val appSettings = prefs.get() as AppSettings
        val session = appSettings.getSession(userId)
        val accountNamePreference = session
        val property = UserSettings::emailAddress
        // The account name to match is the session's emailAddress, compared exactly below.
        val accountName = property.get(accountNamePreference)

        val accountManagerService = accountManager.get() as AccountManager
        val app = SyredorApplication.instance
        val productResources = ServiceLocator.appContext()
        // Only accounts of the type named by the app_id string resource are searched.
        val accountType = productResources.getString(R.string.app_id)
        val accounts = accountManagerService.getAccountsByType(accountType)

        for (acct in accounts) {
            if (acct.name == accountName) {
                return acct
            }
        }
        return null
    }
}
