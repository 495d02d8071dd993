/*
 * Rewrites a logged-in user's stored credentials so they keep only that user's cookies. It reads
 * the cookie header currently held for the API URL and drops every cookie whose name does not
 * contain the user's raw id. If no cookie is left, the user becomes NotAuthenticated.
 */
package app.push.cache

import app.cookies.CookieUtils
import app.network.AppLogger
import app.settings.AppSettings
import com.syredor.jmap.models.core.Credentials
import inject.MoshiProvider
import text.JoinUtils
import app.usecase.Predicate
import util.Extensions

class MigrateSessionUseCase(
    val preferenceStore: MoshiProvider<AppSettings>,
) : Predicate<MigrateSessionUseCaseParams> {

    fun migrateSessions(params: MigrateSessionUseCaseParams) {
        AppLogger.logInfo(Extensions.logTag(this), "Migrating sessions for ${params.userId}")
        with(preferenceStore.get().getSession(params.userId)) {
            accountSession.credentials.let {
                // Users who are not Authenticated are left as they are, so a logged-out user is
                // never given cookies.
                if (it !is Credentials.Authenticated) {
                    return
                }
                AppLogger.logInfo(Extensions.logTag(this@MigrateSessionUseCase), "Existing cookies for ${params.userId}")
                // With no cookies stored for the URL, the credentials stay unchanged.
                val cookieString = CookieUtils.getCookie2(params.apiUrl) ?: return
                // Keep only the cookies that belong to this user
                val cookies = JoinUtils.joinToCookieString(
                    "; ",
                    CookieUtils.parseCookies(cookieString)
                        .filter { (name, _) -> name.contains(params.userId.rawValue) }
                        .map { (name, value) -> "$name=$value" }
                ) ?: return
                // For example, with user id u1 and cookies "a_u1=x; b=y", only "a_u1=x" is kept.
                // If no cookie name matches and the result is blank, the user is logged out rather
                // than kept with no cookies.
                val copy = if (cookies.isBlank()) {
                    Credentials.NotAuthenticated
                } else {
                    it.copy(cookies = cookies)
                }
                AppLogger.logInfo(Extensions.logTag(this@MigrateSessionUseCase), "New cookies for ${params.userId}")
                accountSession.credentials = copy
            }
        }
    }

    override fun invoke(params: MigrateSessionUseCaseParams) = migrateSessions(params)
}
