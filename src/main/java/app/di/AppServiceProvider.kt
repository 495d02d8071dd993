/*
 * Builds the application-level service selected by index, using the stored application object.
 * Indexes 0 and 3 obtain system services, and most other branches construct a new object on each
 * call. Any index outside 0 to 8 falls through to TransferCookiesUseCase.
 */
package app.di

import android.accounts.AccountManager
import android.net.ConnectivityManager
import app.lock.BackgroundTimeRecorder
import app.network.AppServices
import app.network.ContactsAuthorityProvider
import app.network.FileDownloader
import app.network.SecretBoxCipher
import app.push.cache.TransferCookiesUseCase
import injection.Provider
import mailto.CreateMailToLinkUseCase
import notificationcompat.CompatNotificationManager
import preconditions.checkNotNullValue

class AppServiceProvider(val appHolder: ApplicationHolder, val index: Int) :
    Provider {
    override fun get(): Any {
        return when (index) {
            0 -> AccountManager.get(appHolder.app).checkNotNullValue()
            1 -> ContactsAuthorityProvider()
            2 -> FileDownloader(appHolder.app)
            // "connectivity" is the literal value of Context.CONNECTIVITY_SERVICE.
            3 -> (appHolder.app.getSystemService("connectivity") as ConnectivityManager).checkNotNullValue()
            4 -> CreateMailToLinkUseCase()
            5 -> SecretBoxCipher(appHolder.app)
            6 -> BackgroundTimeRecorder(appHolder.app)
            7 -> CompatNotificationManager(appHolder.app)
            8 -> AppServices(appHolder.app)
            else -> TransferCookiesUseCase()
        }
    }
}
