/*
 * Builds the PendingIntent behind a notification action button. Email actions become either an
 * explicit broadcast to NotificationReceiver or, for reply, an activity intent. The calendar
 * navigate action becomes a map view intent. The request code comes from getNotificationIdUseCase
 * for the email or event id, and every PendingIntent uses FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE.
 */
package app.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.receivers.NotificationReceiverIntents
import app.usecase.Predicate
import app.webview.WebViewIntents
import com.syredor.app.application.receivers.NotificationReceiver
import com.syredor.app.data.domain.NotificationSettings

class NotificationPendingIntentFactory(
    private val appContext: Context,
    private val getNotificationIdUseCase: GetNotificationIdUseCase
) : Predicate<NotificationIntentParams> {
    override fun invoke(params : NotificationIntentParams): PendingIntent {
        return createPendingIntent(params)
    }

    fun createPendingIntent(params : NotificationIntentParams) : PendingIntent {
        return if (params is EmailNotificationActionIntentParams) {

            // This when and the one below are used as values, so both must cover every
            // EmailAction. A new action does not compile until it is handled in both.
            val intent = when (params.action) {
                NotificationSettings.EmailAction.DELETE -> {
                    // DELETE, PIN, ARCHIVE and SPAM build the same explicit intent and differ in
                    // the action string, with ARCHIVE also adding mailbox ids.
                    Intent(appContext, NotificationReceiver::class.java).apply {
                        putExtra("userId", params.userId.rawValue)
                        action = "com.syredor.core.notificationService.deleteMessage"
                        putExtra("emailId", params.email.emailId.rawValue)
                    }
                }
                NotificationSettings.EmailAction.PIN -> {
                    Intent(appContext, NotificationReceiver::class.java).apply {
                        putExtra("userId", params.userId.rawValue)
                        action = "com.syredor.core.notificationService.pinMessage"
                        putExtra("emailId", params.email.emailId.rawValue)
                    }
                }
                NotificationSettings.EmailAction.ARCHIVE -> {
                    // Only mailbox entries mapped to true are sent: {A=true, B=false} yields
                    // ["A"].
                    Intent(appContext, NotificationReceiver::class.java).apply {
                        putExtra("userId", params.userId.rawValue)
                        action = "com.syredor.core.notificationService.archiveEmail"
                        putExtra("emailId", params.email.emailId.rawValue)
                        // Only the mailboxes the email is currently in
                        putExtra(
                            "mailboxIds",
                            params.email.mailboxIds.filterValues { it }.map { it.key.rawValue }.toTypedArray(),
                        )
                    }
                }
                NotificationSettings.EmailAction.SPAM -> {
                    Intent(appContext, NotificationReceiver::class.java).apply {
                        putExtra("userId", params.userId.rawValue)
                        action = "com.syredor.core.notificationService.spamMessage"
                        putExtra("emailId", params.email.emailId.rawValue)
                    }
                }
                NotificationSettings.EmailAction.MARK_READ -> {
                    // MARK_READ and SKIP take their intents from NotificationReceiverIntents
                    // helpers instead of building them here.
                    NotificationReceiverIntents.markAsRead(params.userId, params.email.emailId, appContext)
                }
                NotificationSettings.EmailAction.SKIP -> {
                    NotificationReceiverIntents.skipOrMarkAsRead(
                        params.userId, params.email.emailId, appContext
                    )
                }
                NotificationSettings.EmailAction.REPLY -> {
                    // REPLY uses an activity intent from WebViewIntents and, unlike the broadcast
                    // actions, also passes the email's account id.
                    WebViewIntents.newIntent(appContext).apply {
                        action = "com.syredor.core.mainActivity.INTENT_REPLY_MESSAGE"
                        putExtra("com.syredor.core.mainActivity.EXTRA_USER_ID", params.userId.rawValue)
                        putExtra("com.syredor.core.mainActivity.EXTRA_EMAIL_ID", params.email.emailId.rawValue)
                        putExtra("com.syredor.core.mainActivity.EXTRA_ACCOUNT_ID", params.email.accountId.rawValue)
                    }
                }
            }

            when (params.action) {
                NotificationSettings.EmailAction.REPLY -> {
                    // All actions for one email share this request code. The platform matches
                    // PendingIntents by request code and by intent action, data and component, but
                    // not by extras. So each action keeps its own PendingIntent, and
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
                    PendingIntent.getActivity(
                        appContext, getNotificationIdUseCase(params.email.emailId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

                NotificationSettings.EmailAction.MARK_READ, NotificationSettings.EmailAction.DELETE, NotificationSettings.EmailAction.SKIP,
                NotificationSettings.EmailAction.SPAM, NotificationSettings.EmailAction.ARCHIVE, NotificationSettings.EmailAction.PIN -> {
                    // FLAG_IMMUTABLE stops the side that fires the intent from filling in or
                    // changing it.
                    PendingIntent.getBroadcast(
                        appContext, getNotificationIdUseCase(params.email.emailId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
            }

        } else if (params is CalendarActionIntent) {
            val intent = when (params.action) {
                NotificationSettings.CalendarAction.NAVIGATE -> {
                    // A geo URI at 0,0 with a q parameter asks a map app to search for the text.
                    // For the location "Main St 5" the URI becomes "geo:0,0?q=Main%20St%205".
                    Intent("android.intent.action.VIEW", Uri.parse("geo:0,0?q=" + Uri.encode(params.event.location)))
                }
            }

            when (params.action) {
                NotificationSettings.CalendarAction.NAVIGATE -> {
                    // The calendar request code is based on the event id instead of an email id.
                    PendingIntent.getActivity(
                        appContext, getNotificationIdUseCase(params.event.calendarEventId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }
            }
        } else {
            // Any other NotificationIntentParams type is rejected rather than given a default
            // intent.
            throw IllegalArgumentException("Type doesn't exist")
        }
    }
}
