/*
 * Handles broadcasts sent from notification actions, and never runs sync or mail calls itself. A
 * disable-sync broadcast turns off automatic contact sync for every stored user that has a sync
 * account. Any other broadcast must carry an action, an email id and a user id; the notification
 * for that email is then cancelled. For the five message actions, a JobScheduler job for
 * JmapCallService is queued, its extras copied from the intent under different keys. Job ids come
 * from the shared JobIds.nextId counter, and dependencies are resolved from the app graph when the
 * receiver is built.
 */
package com.syredor.app.application.services

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailboxId
import core.ContactSyncAuthority
import core.ContactSyncRepository
import core.Logger
import core.NotificationRepository
import core.SyncAccountStore
import graph.appGraph
import inject.LazyRef
import jobs.JobIds
import logging.logTag
import preferences.DevicePreferenceStore

class NotificationService : BroadcastReceiver() {

    /**
     * Only these actions schedule a job; remove-notifications and disable-sync are handled
     * separately.
     */
    private val notificationActions = listOf(
        ACTION_DELETE_MESSAGE,
        ACTION_PIN_MESSAGE,
        ACTION_ARCHIVE_MESSAGE,
        ACTION_SPAM_MESSAGE,
        ACTION_MARK_MESSAGE_READ
    )

    /**
     * The refs are untyped, so each use calls get() and casts to the concrete type; a provider
     * yielding another type fails at that cast.
     */
    private val notificationRepository : LazyRef
    private val contactSyncRepository : LazyRef
    private val devicePreferenceStore : LazyRef
    private val jobScheduler : LazyRef

    /**
     * Only the providers are captured here; the objects are fetched through get() inside
     * onReceive.
     */
    init {
        val component = SyredorApplication.appGraph().component()
        notificationRepository = LazyRef.of(component.notificationRepositoryProvider)
        contactSyncRepository = LazyRef.of(component.contactSyncRepositoryProvider)
        devicePreferenceStore = LazyRef.of(component.devicePreferenceStoreProvider)
        jobScheduler = LazyRef.of(component.jobSchedulerProvider)
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return

        Logger.log(logTag(), "In onHandleIntent, action ${intent.action}")

        // Disable-sync returns before any extras are read, so it needs no ids and cancels no
        // notification.
        if (intent.action == ACTION_DISABLE_SYNC) {
            Logger.log(logTag(), "Disable contact syncing")
            val accounts = (devicePreferenceStore.get() as DevicePreferenceStore).userIds()

            accounts.forEach { accountId ->
                val repository = contactSyncRepository.get() as ContactSyncRepository
                // A user with no sync account is skipped; return@forEach moves on to the next id
                // rather than leaving onReceive.
                val contactsBook = (repository.accountStore.get() as SyncAccountStore).findAccount(accountId) ?: return@forEach
                ContentResolver.setSyncAutomatically(contactsBook, ContactSyncAuthority.authority(), false)
            }

            return
        }

        val emailId = intent.getStringExtra(EXTRA_EMAIL_ID)
        val userId = intent.getStringExtra(EXTRA_USER_ID)
        val mailboxIds = intent.getStringArrayExtra(EXTRA_MAILBOX_IDS)

        val action = intent.action

        // The mailbox ids are optional; a missing array becomes an empty array below.
        if (action == null || emailId == null || userId == null) {
            Logger.log(logTag(), "Invalid intent parameters: $action,$emailId,$userId")
            return
        }

        // Past the check above, every intent has its email's notification cancelled, whatever its
        // action, including remove-notifications and unrecognised ones.
        val emailIdParsed = EmailId(emailId)
        val userIdParsed = UserId(userId)
        val mailboxIdsParsed = mailboxIds?.map { MailboxId(it) }?.toTypedArray() ?: emptyArray()

        (notificationRepository.get() as NotificationRepository).cancelNotifications(listOf(emailIdParsed))

        if (notificationActions.contains(action)) {
            // Job ids count upwards and restart at 10 once the counter reaches Int.MAX_VALUE
            val jobId = JobIds.nextId
            // For example, nextId 41 gives this job id 41 and stores 42; nextId Int.MAX_VALUE
            // gives id Int.MAX_VALUE and stores 10.
            if (jobId == Int.MAX_VALUE) {
                JobIds.nextId = 10
            } else {
                JobIds.nextId = jobId + 1
            }
            // The job targets JmapCallService in this app's own package and may run on any network
            // connection.
            val builder = JobInfo.Builder(jobId, ComponentName(context.applicationContext, JmapCallService::class.java))
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

            // The keys differ from the incoming extra names, so the job side must read
            // extra_action, extra_email_id, user_id and extra_mailbox_ids; the mailbox array is
            // always written, possibly empty.
            val bundle = PersistableBundle()
            bundle.putString(EXTRA_ACTION, action)
            bundle.putString(JOB_EXTRA_EMAIL_ID, emailIdParsed.rawValue)
            bundle.putString(DEVICE_USER_ID, userIdParsed.rawValue)
            bundle.putStringArray(
                JOB_EXTRA_MAILBOX_IDS,
                mailboxIdsParsed.map { it.rawValue }.toTypedArray()
            )
            builder.setExtras(bundle)

            (jobScheduler.get() as JobScheduler).schedule(builder.build())

        } else if (intent.action == ACTION_REMOVE_NOTIFICATIONS) {
            // Nothing further is done here because the notification was already cancelled above.
            Logger.log(logTag(), "Notification has been cleared")
        } else {
            // The notification for this email was already cancelled above even though the action
            // is unknown.
            Logger.log(logTag(), "Unrecognised intent action: ${intent.action}")
        }

        Logger.log(logTag(), "Finished handling action ${intent.action}")
    }

    companion object {
        const val defaultCounter = 0

        private const val ACTION_DISABLE_SYNC = "com.syredor.core.notificationService.disableSync"
        private const val ACTION_DELETE_MESSAGE = "com.syredor.core.notificationService.deleteMessage"
        private const val ACTION_PIN_MESSAGE = "com.syredor.core.notificationService.pinMessage"
        private const val ACTION_ARCHIVE_MESSAGE = "com.syredor.core.notificationService.archiveEmail"
        private const val ACTION_SPAM_MESSAGE = "com.syredor.core.notificationService.spamMessage"
        private const val ACTION_MARK_MESSAGE_READ = "com.syredor.core.notificationService.markMessageRead"
        private const val ACTION_REMOVE_NOTIFICATIONS = "com.syredor.core.notificationService.removeNotifications"

        /**
         * Extra keys read from the incoming broadcast intent.
         */
        private const val EXTRA_EMAIL_ID = "emailId"
        private const val EXTRA_USER_ID = "userId"
        private const val EXTRA_MAILBOX_IDS = "mailboxIds"

        /**
         * Keys written into the scheduled job's PersistableBundle.
         */
        private const val EXTRA_ACTION = "extra_action"
        private const val JOB_EXTRA_EMAIL_ID = "extra_email_id"
        private const val DEVICE_USER_ID = "user_id"
        private const val JOB_EXTRA_MAILBOX_IDS = "extra_mailbox_ids"
    }

}
