package app.push.cache

import android.accounts.Account
import android.accounts.AccountManager
import android.content.ContentResolver
import android.util.Base64
import app.network.ContactsAuthorityProvider
import app.network2.ApiEndpointFactory
import app.settings.AppSettings
import com.syredor.app.R
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.Credentials
import inject.MoshiProvider
import locator.ServiceLocator
import app.usecase.Predicate
import app.webview2.BridgeCoroutine
import kotlinx.coroutines.runBlocking

/**
 * Writes a newly obtained session into settings, stores credentials for its user, and points the
 * JMAP service at the session's API URL.
 */
class LogInUseCase(
    val preferenceStore: MoshiProvider<AppSettings>,
    val jmapApiManager: MoshiProvider<ApiEndpointFactory>,
    val jmapApiService: MoshiProvider<JmapApiService>,
) : Predicate<LogInUseCaseParams> {

    fun logIn(params: LogInUseCaseParams) {
        val session = params.session
        val cookies = params.cookies
        with(preferenceStore.get().getSession(session.userId)) {
            isSyredorEmployee = session.isStaff
            emailAddress = session.username
            // The signing key arrives URL-safe; it is stored in the standard alphabet without padding
            accountSession.signingKey = String(Base64.encode(
                Base64.decode(session.signingKey, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING),
                Base64.NO_WRAP or Base64.NO_PADDING
            ))
            accountSession.signingId = session.signingId
            contactAccounts = session.accounts.filter { it.hasContacts }
            // Only Authenticated credentials register the user and make it current; any other
            // result removes the session just written for this user.
            val credentials = Credentials.createCredentials(
                session.accountId,
                session.userId,
                cookies,
                session.accessToken
            )
            with(preferenceStore.get()) {
                if (credentials is Credentials.Authenticated) {
                    // The account's settings get their defaults (the notification actions); values
                    // already stored stay.
                    runBlocking { BridgeCoroutine(context, credentials.uParam, getSession(credentials.uParam), 1).run(null) }
                    allUsers = allUsers + credentials.uParam
                    getSession(credentials.uParam).accountSession.credentials = credentials
                    currentUser = credentials.uParam
                } else {
                    removeUser(session.userId)
                }
            }
            // A user with contacts gets the system account their contacts sync under; a new
            // account syncs all of them afresh, automatically.
            if (credentials is Credentials.Authenticated && contactAccounts.isNotEmpty()) {
                val account = Account(emailAddress, ServiceLocator.appContext().getString(R.string.app_id))
                if (AccountManager.get(ServiceLocator.appContext()).addAccountExplicitly(account, null, null)) {
                    contactSyncState = emptyMap()
                    ContentResolver.setIsSyncable(account, ContactsAuthorityProvider.getContactsAuthority(), 1)
                    ContentResolver.setSyncAutomatically(account, ContactsAuthorityProvider.getContactsAuthority(), true)
                }
            }
            preferenceStore.get().apiUrl = session.apiUrl
            // The API and blob endpoints both derive from this one URL.
            jmapApiManager.get().createEndpoints(session.apiUrl).let {
                jmapApiService.get().updateApiEndpoints(it.api, it.blobApi)
            }
            // When the session carries no capabilities, the stored maxObjectsInGet keeps its
            // earlier value.
            session.jmapCapabilities?.let {
                preferenceStore.get().maxObjectsInGet = it.maxObjectsInGet
            }
        }
    }

    override fun invoke(params: LogInUseCaseParams) {
        logIn(params)
    }
}
