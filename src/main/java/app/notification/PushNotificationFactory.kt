/*
 * Turns a batch of push alerts into Android notification requests: one per kept alert, plus group
 * summaries. Alerts are bucketed by user, and buckets whose session credentials are not
 * authenticated are dropped. Each remaining alert starts on a builder that carries the shared
 * group key and is then shaped as an email, calendar or encrypted notification. Per-user privacy
 * and action choices come from the session stored in AppSettings. Ids and request codes come from
 * GetNotificationIdUseCase, and action PendingIntents come from NotificationPendingIntentFactory.
 * After a user's alerts are mapped, one summary is appended for each kind of alert that was seen,
 * and the whole list is logged and returned.
 */
package app.notification

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.style.TextAppearanceSpan
import androidx.core.app.NotificationCompat
import app.calendar.AndroidDateTimeFormatter
import app.push.NotificationRequest
import app.network.AppLogger
import app.settings.AppSettings
import app.usecase.NotificationFactory
import com.syredor.app.R
import com.syredor.app.application.receivers.NotificationReceiver
import com.syredor.app.data.domain.NotificationSettings
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import app.webview.WebViewIntents as WebViewActivity
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId
import java.util.ArrayList
import java.util.Date
import util.Extensions

/**
 * preferences supplies both the global auth flags and the per-user sessions that decide privacy,
 * actions and sub-text.
 */
class PushNotificationFactory(
    private val appContext: Context,
    private val preferences: AppSettings,
    private val getNotificationIdUseCase: GetNotificationIdUseCase,
    private val createActionIntentUseCase: NotificationPendingIntentFactory,
) : NotificationFactory<List<PushNotificationAlert>> {

    /**
     * The real work happens in buildAlertNotifications, whose mutable ArrayList is handed out here
     * as a read-only List.
     */
    override fun buildNotifications(value: List<PushNotificationAlert>): List<NotificationRequest> {
        return buildAlertNotifications(value)
    }

    /**
     * Results are appended user by user, so each user's alert notifications come before that
     * user's summaries, in the order groupBy first met the users.
     */
    private fun buildAlertNotifications(
        alerts: List<PushNotificationAlert>,
    ): ArrayList<NotificationRequest> {
        val notifications = ArrayList<NotificationRequest>()

        // groupBy keeps the order in which each userId first appears. Alerts with no userId form
        // their own bucket, and that bucket is always kept. A bucket with a userId survives only
        // if its session's credentials are Credentials.Authenticated, so for alerts of A
        // (authenticated), B (not) and null, only the A and null buckets produce anything.
        alerts.groupBy { it.userId }
            .filter { (userId, _) ->
                userId == null ||
                    preferences.getSession(userId).accountSession.credentials() is Credentials.Authenticated
            }
            .forEach { (userId, userAlerts) ->
                val userSession = userId?.let { preferences.getSession(it) }
                // Null for the null-user bucket, so privacy there rests on the global auth flags
                // alone. Each of the three stored action slots is parsed with valueOfOrNull, and
                // slots that do not parse are dropped, so a user with one unrecognised slot ends
                // up with two actions, still in slot order.
                val notificationSettings = userSession?.let {
                    NotificationSettings(
                        private = it.notificationPrivate,
                        actions = listOf(
                            NotificationSettings.EmailAction.valueOfOrNull(it.notificationAction1),
                            NotificationSettings.EmailAction.valueOfOrNull(it.notificationAction2),
                            NotificationSettings.EmailAction.valueOfOrNull(it.notificationAction3),
                        ).filterNotNull(),
                    )
                }
                // The display name becomes the sub-text of every notification and summary for this
                // user; it stays null for the null-user bucket.
                val summaryTitle = userSession?.displayName

                // These flags are written inside the mapNotNull lambda and read in the apply block
                // after it. mapNotNull on a List runs eagerly, so every alert has been visited
                // before the summaries are decided. A flag is set only when its alert yields a
                // notification, so email or calendar alerts dropped for lack of a user never cause
                // a summary.
                var hasEmailAlert = false
                var hasCalendarAlert = false
                var hasEncryptedAlert = false

                notifications.addAll(
                    userAlerts.mapNotNull { alert ->
                        val preferenceDataStore = NotificationCompat.Builder(appContext, "")
                        preferenceDataStore
                            .setSmallIcon(R.drawable.ic_email_white_24dp)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setGroup(
                                "com.syredor.app.NOTIFICATIONS." +
                                    (userId?.rawValue ?: ""),
                            )
                            .setAutoCancel(true)
                        // An empty display name leaves the sub-text unset rather than showing a
                        // blank one.
                        summaryTitle?.let {
                            if (it.isNotEmpty()) {
                                preferenceDataStore.setSubText(it)
                            }
                        }

                        // Each branch returns a NotificationRequest or null, and mapNotNull
                        // discards the nulls.
                        return@mapNotNull when (alert) {
                            is PushNotificationAlert.EmailAlert -> {
                                // The channel, intents and delete broadcast all need the user id,
                                // so the null bucket yields nothing for email.
                                if (userId == null) {
                                    null
                                } else {
                                    hasEmailAlert = true
                                    val email = alert.email
                                    // The shadowing val holds the same builder that setChannelId
                                    // returns; the per-user channel "<userId>.default" matches the
                                    // one the email summary uses.
                                    val preferenceDataStore =
                                        preferenceDataStore.setChannelId(userId.rawValue + ".default")
                                    // Content is hidden when the app requires auth with privacy
                                    // on, or when this user chose private notifications; either
                                    // condition alone is enough. A hidden notification shows only
                                    // "New mail" and gets no style, category or actions, but its
                                    // tap and delete intents are still set below.
                                    if ((
                                            preferences.isAuthRequired &&
                                                preferences.authPrivacy
                                            ) ||
                                        notificationSettings?.private == true
                                    ) {
                                        preferenceDataStore.setContentTitle("New mail")
                                    } else {
                                        // The sender becomes the title and the subject becomes the
                                        // collapsed text. The expanded text is the subject, a line
                                        // break, then the preview, with null parts treated as
                                        // empty.
                                        preferenceDataStore
                                            .setContentTitle(email.from)
                                            .setContentText(email.subject)
                                            .setCategory(NotificationCompat.CATEGORY_EMAIL)
                                            .setStyle(
                                                NotificationCompat.BigTextStyle(preferenceDataStore)
                                                    .bigText(
                                                        SpannableStringBuilder()
                                                            .append(email.subject ?: "")
                                                            .append("\n")
                                                            .append(email.preview ?: "")
                                                            .apply {
                                                                // The emphasis span covers indexes 0 up to the
                                                                // subject's length, so only the first line is
                                                                // styled. For subject "Hi" and preview "See you",
                                                                // the text is "Hi\nSee you" and characters 0..2 are
                                                                // emphasized; a null subject gives an empty 0..0
                                                                // span.
                                                                setSpan(
                                                                    TextAppearanceSpan(
                                                                        appContext,
                                                                        R.style.TextAppearance_StatusBar_EventContent_Emphasized,
                                                                    ),
                                                                    0,
                                                                    email.subject?.length ?: 0,
                                                                    0,
                                                                )
                                                            },
                                                    ),
                                            )

                                        // Each action goes onto the phone notification and into
                                        // this one WearableExtender, which is attached once after
                                        // the loop so a watch shows the same buttons in the same
                                        // order.
                                        val extender = NotificationCompat.WearableExtender()
                                        notificationSettings?.actions?.forEach { action ->
                                            val resources = appContext.resources
                                            // Names, values and icons are parallel resource
                                            // arrays: the position of the action's name among the
                                            // values, compared without regard to case, picks both
                                            // its label and its icon.
                                            val actionNames = resources.getStringArray(R.array.notification_action_names)
                                            val actionValues = resources.getStringArray(R.array.notification_action_values)
                                            // A typed array is obtained on each pass and recycled
                                            // in the builder's apply below, after its resource id
                                            // has already been read at the icon lookup.
                                            val actionIcons = resources.obtainTypedArray(R.array.notification_action_icons)
                                            val actionIdx = actionValues.indexOfFirst {
                                                it.equals(action.name, ignoreCase = true)
                                            }
                                            // The button's PendingIntent comes from the factory,
                                            // built from the chosen action, the email and the
                                            // user.
                                            val pendingIntent = createActionIntentUseCase.createPendingIntent(
                                                EmailNotificationActionIntentParams(
                                                    action = action,
                                                    email = email,
                                                    userId = userId,
                                                ),
                                            )
                                            // -1 is the fallback when the slot holds no resource.
                                            val iconId = actionIcons.getResourceId(actionIdx, -1)
                                            val actionName = actionNames[actionIdx]

                                            val compatAction = NotificationCompat.Action.Builder(
                                                iconId,
                                                actionName,
                                                pendingIntent,
                                            ).apply {
                                                    actionIcons.recycle()
                                                    // With auth required, every action except SKIP is
                                                    // flagged as showing user interface; SKIP never is,
                                                    // and nothing is flagged when auth is not required.
                                                    setShowsUserInterface(
                                                        preferences.isAuthRequired &&
                                                            action != NotificationSettings.EmailAction.SKIP,
                                                    )
                                                }
                                                .build()
                                                .also(preferenceDataStore::addAction)

                                            extender.addAction(compatAction)
                                        }
                                        preferenceDataStore.extend(extender)
                                    }

                                    // Tapping opens the launch activity with the
                                    // INTENT_OPEN_MESSAGE action and the message's ids; the thread
                                    // id extra may be null.
                                    val openMessageIntent = WebViewActivity.createLaunchIntent(appContext).apply {
                                        action = "com.syredor.core.mainActivity.INTENT_OPEN_MESSAGE"
                                        putExtra("com.syredor.core.mainActivity.EXTRA_USER_ID", userId.rawValue)
                                        putExtra("com.syredor.core.mainActivity.EXTRA_EMAIL_ID", email.emailId.rawValue)
                                        putExtra("com.syredor.core.mainActivity.EXTRA_ACCOUNT_ID", email.accountId.rawValue)
                                        putExtra("com.syredor.core.mainActivity.EXTRA_THREAD_ID", email.threadId?.rawValue)
                                        // Only mailboxes whose map value is true are sent, so a
                                        // map holding true for one mailbox and false for another
                                        // passes just the first. The MAILBOX_IDS extra below, by
                                        // contrast, takes every key.
                                        putExtra(
                                            "com.syredor.core.mainActivity.EXTRA_MAILBOXES",
                                            email.mailboxIds
                                                .filterValues { it }
                                                .map { it.key.rawValue }
                                                .toTypedArray(),
                                        )
                                    }
                                    // PendingIntents that differ only in their extras count as the
                                    // same one, so the email's notification id is used as the
                                    // request code to keep each message's tap intent apart.
                                    // FLAG_UPDATE_CURRENT refreshes the extras when the same email
                                    // is notified again.
                                    preferenceDataStore.setContentIntent(
                                        PendingIntent.getActivity(
                                            appContext,
                                            getNotificationIdUseCase(email.emailId).toInt(),
                                            openMessageIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                                        ),
                                    )

                                    // Dismissing the notification sends a broadcast to
                                    // NotificationReceiver with the user and email id, and its
                                    // request code comes from the same email id as the tap intent.
                                    val deleteIntent =
                                        NotificationReceiver.createDeleteIntent(
                                            userId,
                                            email.emailId,
                                            appContext,
                                        )
                                    preferenceDataStore.setDeleteIntent(
                                        PendingIntent.getBroadcast(
                                            appContext,
                                            getNotificationIdUseCase(email.emailId),
                                            deleteIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                                        ),
                                    )
                                    // Extras kept on the notification itself record the email and
                                    // account ids, whether the email already has the seen keyword,
                                    // and all mailbox ids whatever their map values.
                                    preferenceDataStore.addExtras(
                                        Bundle().apply {
                                            putString("com.syredor.app.EMAIL_ID", email.emailId.rawValue)
                                            putString("com.syredor.app.ACCOUNT_ID", email.accountId.rawValue)
                                            putBoolean("com.syredor.app.KEYWORDS_SEEN", email.keywords.seen)
                                            putStringArrayList(
                                                "com.syredor.app.MAILBOX_IDS",
                                                ArrayList(email.mailboxIds.keys.map { it.rawValue }),
                                            )
                                        },
                                    )
                                    // The notification id is requested with the same email id that
                                    // produced both request codes above.
                                    NotificationRequest(
                                        id = getNotificationIdUseCase(email.emailId),
                                        notification = preferenceDataStore.build(),
                                        alert = alert,
                                    )
                                }
                            }
                            is PushNotificationAlert.CalendarAlert -> {
                                // Like email, a calendar reminder needs a user for its channel and
                                // intents.
                                if (userId == null) {
                                    null
                                } else {
                                    hasCalendarAlert = true
                                    val event = alert.event
                                    // Calendar reminders use the user's "<userId>.calendar"
                                    // channel, which is also the calendar summary's channel.
                                    val preferenceDataStore =
                                        preferenceDataStore.setChannelId(userId.rawValue + ".calendar")
                                    // Same privacy rule as email: a hidden reminder shows only
                                    // "New event reminder", with no style and no navigate action.
                                    if ((
                                            preferences.isAuthRequired &&
                                                preferences.authPrivacy
                                            ) ||
                                        notificationSettings?.private == true
                                    ) {
                                        preferenceDataStore.setContentTitle("New event reminder")
                                    } else {
                                        // The expanded text is the formatter's description of the
                                        // event, built from the device's time and date formats,
                                        // the current time, the UTC start and the all-day flag.
                                        // The location follows on a second line.
                                        preferenceDataStore
                                            .setContentTitle(event.title)
                                            .setCategory(NotificationCompat.CATEGORY_EVENT)
                                            .setStyle(
                                                NotificationCompat.BigTextStyle(preferenceDataStore)
                                                    .bigText(
                                                        AndroidDateTimeFormatter(
                                                            timeFormat = android.text.format.DateFormat.getTimeFormat(
                                                                appContext,
                                                            ),
                                                            dateFormat = android.text.format.DateFormat.getDateFormat(
                                                                appContext,
                                                            ),
                                                            currentDate = Date(),
                                                            utcStart = event.utcStart,
                                                            allDay = event.isAllDay,
                                                        ).eventDescription + "\n" +
                                                            event.location,
                                                    ),
                                            )

                                        // A navigate button exists only when the location has
                                        // non-whitespace text. It has no icon, and its intent
                                        // comes from the factory with CalendarAction.NAVIGATE.
                                        val action = event.location.takeIf {
                                            it.isNotBlank()
                                        }?.let {
                                            createActionIntentUseCase.createPendingIntent(
                                                CalendarActionIntent(
                                                    action = NotificationSettings.CalendarAction.NAVIGATE,
                                                    event = event,
                                                    userId = userId,
                                                ),
                                            ).let { pendingIntent ->
                                                NotificationCompat.Action.Builder(
                                                    null,
                                                    appContext.getString(
                                                        R.string.calendar_notification_action_navigate,
                                                    ),
                                                    pendingIntent,
                                                )
                                                    .build()
                                            }
                                        }
                                        // The extender is created and attached only when there is
                                        // a navigate action, so a reminder with no location has no
                                        // actions on phone or watch.
                                        if (action != null) {
                                            val extender = NotificationCompat.WearableExtender()
                                            preferenceDataStore.addAction(action)
                                            extender.addAction(action)
                                            preferenceDataStore.extend(extender)
                                        }
                                    }

                                    // open app
                                    val openEventIntent = WebViewActivity.createLaunchIntent(appContext).apply {
                                        // The whole event object travels in the intent alongside
                                        // its id.
                                        action = "com.syredor.core.mainActivity.INTENT_OPEN_EVENT"
                                        putExtra("com.syredor.core.mainActivity.EXTRA_USER_ID", userId.rawValue)
                                        putExtra(
                                            "com.syredor.core.mainActivity.EXTRA_CALENDAR_EVENT_ID",
                                            event.calendarEventId.rawValue,
                                        )
                                        putExtra("com.syredor.core.mainActivity.EXTRA_PUSH_NOTIFICATION_ALERT_EVENT", event)
                                    }
                                    // The calendar event id serves as the request code, so each
                                    // event's tap intent stays separate in the same way as for
                                    // email.
                                    preferenceDataStore.setContentIntent(
                                        PendingIntent.getActivity(
                                            appContext,
                                            getNotificationIdUseCase(event.calendarEventId).toInt(),
                                            openEventIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                                        ),
                                    )

                                    // Unlike email, a calendar reminder gets no delete intent and
                                    // stores only the event and account ids.
                                    preferenceDataStore.addExtras(
                                        Bundle().apply {
                                            putString("com.syredor.app.CALENDAR_EVENT_ID", event.calendarEventId.rawValue)
                                            putString("com.syredor.app.ACCOUNT_ID", event.accountId.rawValue)
                                        },
                                    )
                                    // The id is requested with the same calendar event id as the
                                    // tap request code.
                                    NotificationRequest(
                                        id = getNotificationIdUseCase(event.calendarEventId),
                                        notification = preferenceDataStore.build(),
                                        alert = alert,
                                    )
                                }
                            }
                            is PushNotificationAlert.EncryptedAlert -> {
                                // Encrypted alerts need no user, so they are built even in the
                                // null bucket, and they set the flag for a summary on the
                                // "general" channel.
                                hasEncryptedAlert = true
                                val message = alert.message
                                // No user, so no user's channel: the shared "general" channel, as
                                // the summary below.
                                val preferenceDataStore =
                                    preferenceDataStore.setChannelId("general")
                                        .setContentText(message.title)

                                // Tapping opens the app at this message. The request code is the
                                // message id's raw value parsed as an integer, while the
                                // notification id comes from the use case.
                                val intent = WebViewActivity.createIntent(appContext, messageId = message.id)
                                preferenceDataStore.setContentIntent(
                                    PendingIntent.getActivity(
                                        appContext,
                                        message.id.rawValue.toInt(),
                                        intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                                    ),
                                )
                                NotificationRequest(
                                    id = getNotificationIdUseCase(message.id),
                                    notification = preferenceDataStore.build(),
                                    alert = alert,
                                )
                            }
                        }
                    }.toMutableList()
                        .apply {
                            // One summary is added per kind of alert present, each on the channel
                            // its children used. A user with two emails and one calendar alert
                            // gets three alert notifications followed by an email summary and a
                            // calendar summary.
                            if (hasEmailAlert) {
                                val groupNotification = buildGroupSummary(
                                    userId = userId,
                                    title = summaryTitle,
                                    channelId = "${userId?.rawValue ?: ""}.default",
                                )
                                add(groupNotification)
                            }
                            if (hasCalendarAlert) {
                                add(
                                    buildGroupSummary(
                                        userId = userId,
                                        title = summaryTitle,
                                        channelId = "${userId?.rawValue ?: ""}.calendar",
                                    ),
                                )
                            }
                            if (hasEncryptedAlert) {
                                add(
                                    buildGroupSummary(
                                        userId = userId,
                                        title = summaryTitle,
                                        channelId = "general",
                                    ),
                                )
                            }
                        },
                )
            }

        // Each entry is logged as "id -> group key".
        AppLogger.debug(
            Extensions.logTag(this),
            "Built notifications: " + notifications.map { it.id.toString() + " -> " + it.notification.group },
        )
        return notifications
    }

    /**
     * Every summary of a user carries the children's group key and setGroupSummary(true); only the
     * channel differs between them. The title is passed to setSubText even when it is null.
     */
    private fun buildGroupSummary(userId: UserId?, title: String?, channelId: String): NotificationRequest {
        val notification = NotificationCompat.Builder(appContext, channelId)
            .setGroup("com.syredor.app.NOTIFICATIONS." + (userId?.rawValue ?: ""))
            .setSmallIcon(R.drawable.ic_email_white_24dp)
            .setSubText(title)
            .setGroupSummary(true)

        // The summary id and its tap request code both come from the use case applied to the user
        // id, or to UserId("") for the null bucket. They do not depend on channelId, so every
        // summary of one user is requested with the same key.
        val secondaryNotificationId = getNotificationIdUseCase(
            userId ?: UserId(""),
        )
        // Tapping a summary opens the app for the user rather than for a single message or event.
        val intent = WebViewActivity.createIntent(appContext, userId = userId)
        notification.setContentIntent(
            PendingIntent.getActivity(
                appContext,
                secondaryNotificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        // Unlike the per-alert requests, a summary request carries no alert.
        return NotificationRequest(secondaryNotificationId, notification.build())
    }
}
