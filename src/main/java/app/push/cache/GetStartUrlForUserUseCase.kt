/*
 * Picks the web URL to open for a user, based on stored settings. A user with a configured mailbox
 * gets the stored user URL when its host matches the host of the active endpoint's base URL.
 * Otherwise that user gets the base URL with a "u" query parameter. A user without a configured
 * mailbox gets the active endpoint's app URL.
 */
package app.push.cache

import android.net.Uri
import app.endpoints.EndpointKeys
import app.settings.AppSettings
import app.usecase.Predicate
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

class GetStartUrlForUserUseCase(
    private val preferenceStore: AppSettings
) : Predicate<UserId> {

    /**
     * Predicate's invoke just delegates to provide.
     */
    override fun invoke(params: UserId) = provide(params)

    fun provide(params: UserId): String {
        val userSettings = preferenceStore.getSession(params)
        val endpointUrl = EndpointKeys.toBaseUrl(preferenceStore.activeEndpoint)
        val mailboxUrl = preferenceStore.buildUserUrl(params)
        val credentials = userSettings.accountSession.currentCredentials()

        val webUrl = when {
            userSettings.isMailboxConfigured() -> {
                // The stored URL is only reused when both hosts are known and equal
                val endpointHost = Uri.parse(endpointUrl)?.host
                val sameHost = endpointHost != null && endpointHost == Uri.parse(mailboxUrl)?.host
                if (sameHost) {
                    mailboxUrl
                } else {
                    endpointUrl.toHttpUrlOrNull()
                        ?.newBuilder()
                        ?.setQueryParameter(
                            "u",
                            (credentials as? Credentials.Authenticated)?.uParam?.rawValue
                        )
                        ?.build()
                        ?.toString()
                        ?: endpointUrl
                }
            }

            else -> {
                preferenceStore.activeEndpoint.appUrl
            }
        }
        return webUrl
    }
}
