/*
 * Decides whether a push notification leads to caching its email, and runs that caching. Only an
 * email alert whose email is not yet cached and whose user has authenticated credentials reaches
 * EmailCacheFetcher.cacheEmails, with the notification's message id passed as the id. The result
 * is true only after that call returns normally; every other path gives false, including a thrown
 * exception.
 */
package app.push.cache

import app.network.AppLogger
import app.network.LogTag
import com.syredor.app.data.domain.notifications.PushNotification
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import kotlinx.coroutines.coroutineScope
import java.io.IOException
import util.Extensions

class CacheNotificationAction(
    private val params: CacheNotificationDataUseCaseParams,
    private val fetcher: EmailCacheFetcher
) {
    suspend operator fun invoke(): Boolean = coroutineScope {
        // Any notification that is not an alert stops here with false.
        val notification = params.notification as? PushNotification.Alert
            ?: return@coroutineScope false
        when (val alert = notification.notification) {
            is PushNotificationAlert.EmailAlert -> {
                try {
                    // The cache check runs first, so an email that is already stored costs no
                    // credential lookup or network call.
                    if (fetcher.syreDorRepository.hasCachedEmail(alert.email.emailId)) {
                        return@coroutineScope false
                    }
                    val credentials = fetcher.syreDorRepository.getAuthenticatedCredentials(alert.userId)
                    if (credentials == null) {
                        AppLogger.logInfo(Extensions.logTag(this), "Not authenticated. Permanent failure.")
                        return@coroutineScope false
                    }
                    AppLogger.logInfo(Extensions.logTag(this), "Caching Emails")
                    fetcher.cacheEmails(credentials, alert, notification.messageId)

                    true
                } catch (e: IOException) {
                    // A network failure is logged as an error and any other exception goes to the
                    // notification exception log; both give false.
                    AppLogger.logError(Extensions.logTag(this), "Failed to update notifications due to network errors", e)
                    false
                } catch (e: Exception) {
                    AppLogger.logException(LogTag.NOTIFICATION, Extensions.logTag(this), e)
                    false
                }
            }

            else -> {
                false
            }
        }
    }
}
