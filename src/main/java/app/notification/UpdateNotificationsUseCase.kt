/*
 * Rechecks the email notifications currently shown for one user against the server and removes
 * those whose email changed or was not returned. It stamps the session's last push info and
 * requires authenticated credentials with an account id. It then rebuilds, from each shown
 * notification's extras, the email id, seen flag and mailbox set, keeping only this account's
 * notifications. Those email ids go to getEmailChanges, getEmailsToRemove compares the returned
 * emails with the stored snapshots, and RemoveNotificationsUseCase cancels the result. The Boolean
 * is false only when the server check throws; every other path returns true.
 */
package app.notification

import app.network.AppLogger
import app.network.LogTag
import app.settings.AppSettings
import app.usecase.Predicate
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailData
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.EmailKeywords
import com.syredor.jmap.models.email.MailboxId
import java.io.IOException
import java.util.Date
import util.Extensions

class UpdateNotificationsUseCase(
        private val preferenceStore: AppSettings,
        private val jmapApiService: JmapApiService,
        private val activeNotificationExtractor: NotificationManagerHolder,
        private val removeNotificationsUseCase: RemoveNotificationsUseCase
) : Predicate<UserId> {

    override fun invoke(userId: UserId): Boolean {
        AppLogger.logInfo(Extensions.logTag(this), "Updating notifications for user: $userId")
        val userPreferenceStore = preferenceStore.getSession(userId)
        // Stamped before any check, so it is recorded even when the update later finds nothing or
        // fails.
        userPreferenceStore.accountSession.lastPushInfo = "Received content-available push on " + Date() + "."

        // Any credential state other than authenticated gives no account id and ends the run as a
        // success, not a failure.
        val accountId = userPreferenceStore.accountSession.credentials.let {
            when (it) {
                is Credentials.Authenticated -> it.accountId
                else -> null
            }
        }

        if (accountId == null) {
            AppLogger.logInfo(Extensions.logTag(this), "No account ID found for user")
            return true
        }

        // Collect the email notifications currently shown for this account
        val notificationIdentifiers = activeNotificationExtractor.notificationManager.b.activeNotifications?.asList().orEmpty()
                .mapNotNull { notification ->
                    val extras = notification.notification.extras
                    val emailId = extras.getString("com.syredor.app.EMAIL_ID") ?: return@mapNotNull null
                    val notificationAccountId = extras.getString("com.syredor.app.ACCOUNT_ID")
                    // A notification without an account id extra is treated like one from another
                    // account and left untouched.
                    if (notificationAccountId == null || AccountId(notificationAccountId) != accountId) {
                        return@mapNotNull null
                    }
                    // Missing extras default to unseen and no mailboxes, and each mailbox maps to
                    // true so the rebuilt map can be compared by equality with the server email's
                    // mailboxIds.
                    val seen = extras.getBoolean("com.syredor.app.KEYWORDS_SEEN", false)
                    val mailboxIds = extras.getStringArrayList("com.syredor.app.MAILBOX_IDS") ?: emptyList()
                    ExtractedEmailNotification(
                            EmailId(emailId),
                            EmailKeywords(seen),
                            mailboxIds.associateTo(LinkedHashMap()) { MailboxId(it) to true }
                    )
                }
                .take(preferenceStore.maxObjectsInGet)

        // The cap applies after filtering, so with a cap of 50 and 70 matching notifications the
        // last 20 are neither checked nor removed in this run.
        if (notificationIdentifiers.isEmpty()) {
            AppLogger.logInfo(Extensions.logTag(this), "No notification to check")
            return true
        }

        AppLogger.logInfo(Extensions.logTag(this), "Checking notifications: $notificationIdentifiers")

        try {
            val credentials = userPreferenceStore.accountSession.credentials

            // Credentials are read again; if they are not authenticated at this point, nothing is
            // removed and true is still returned.
            if (credentials is Credentials.Authenticated) {
                AppLogger.logInfo(Extensions.logTag(this), "Checking for email changes")
                val emailsWithoutChanges = jmapApiService.getEmailChanges(
                        credentials,
                        notificationIdentifiers.map { it.emailId }
                )

                val emailsToRemove = getEmailsToRemove(emailsWithoutChanges, notificationIdentifiers)

                removeNotificationsUseCase(emailsToRemove)
            } else {
                AppLogger.logInfo(Extensions.logTag(this), "Not authenticated. Permanent failure.")
            }
            return true
        } catch (e: IOException) {
            AppLogger.logError(Extensions.logTag(this), "Failed to update notifications due to network errors", e)
        } catch (e: Exception) {
            AppLogger.logException(LogTag.NETWORK, Extensions.logTag(this), e)
        }
        // Reached only after a caught exception, so false means the check did not complete.
        return false
    }

    private fun getEmailsToRemove(
            currentEmails: List<EmailData>,
            notifications: List<ExtractedEmailNotification>
    ): java.util.ArrayList<EmailId> {
        val changedEmails = ArrayList<ExtractedEmailNotification>()
        for (notification in notifications) {
            val notificationIdentifier = notification
            val matchingEmail = currentEmails.firstOrNull { it.id == notificationIdentifier.emailId }

            // Without a matching email both comparisons are against null and fail, so such a
            // notification is always marked changed and its id returned.
            val sameKeywords = notificationIdentifier.keywords == matchingEmail?.keywords
            val sameMailboxIds = notificationIdentifier.mailboxIds == matchingEmail?.mailboxIds

            val changed = !(sameKeywords && sameMailboxIds)

            AppLogger.logInfo(
                    Extensions.logTag(this),
                    "Notification: ${notificationIdentifier.emailId}(matches=$matchingEmail, changed=$changed)"
            )
            if (matchingEmail == null || changed) {
                changedEmails.add(notification)
            }

        }
        // Each notification adds its own entry, so two notifications for one email give that id
        // twice.
        val emailsToRemove = ArrayList(changedEmails.map { it.emailId })
        AppLogger.logInfo(Extensions.logTag(this), "Emails to remove: $emailsToRemove")
        return emailsToRemove
    }
}
