/*
 * Handles broadcasts fired from email notifications and from a contact-sync action. The
 * disable-sync action turns off automatic contact sync for each stored user's account. Every other
 * action must carry an email id and a user id, which clears that email's alerts. For the five mail
 * actions, it also schedules a JmapCallService job that makes the change once a network is
 * available. Dependencies are resolved lazily through the application component, so each broadcast
 * fetches only what its branch uses.
 */
package com.syredor.app.application.receivers

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle
import com.syredor.app.application.services.JmapCallService
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailboxId
import app.network.AccountFinder
import app.network.AppLogger as Logger
import app.network.ContactsAuthorityProvider as ContactSyncSettings
import app.network.ContactsPermissionChecker as ContactSyncRepository
import app.network.NotificationHandler as NotificationRepository
import dagger.Lazy
import dagger.internal.DoubleCheck
import javax.inject.Provider
import app.di.AppComponent
import locator.ServiceLocator
import app.settings.AppSettings as DevicePreferenceStore
import app.receivers.NotificationReceiverIntents
import app.util3.AppUtils
import util.Extensions

class NotificationReceiver() : BroadcastReceiver() {
  /**
   * The actions that lead to a JmapCallService job. These strings match the keys of that service's
   * action map, so an action added here needs an entry there too, or the job is rejected.
   */
  val actionNames = listOf(
    "com.syredor.core.notificationService.deleteMessage",
    "com.syredor.core.notificationService.pinMessage",
    "com.syredor.core.notificationService.archiveEmail",
    "com.syredor.core.notificationService.spamMessage",
    "com.syredor.core.notificationService.markMessageRead",
  )

  lateinit var notificationRepository: Lazy<NotificationRepository>
  lateinit var contactSyncRepository: Lazy<ContactSyncRepository>
  lateinit var devicePreferenceStore: Lazy<DevicePreferenceStore>
  lateinit var jobScheduler: Lazy<JobScheduler>

  /**
   * DoubleCheck.lazy fetches each dependency at most once, and only when a branch needs it. The
   * component is looked up then too: a receiver declared in the manifest may be created before the
   * application has built it.
   */
  init {
    val component = lazy { ServiceLocator.instance().component() as AppComponent }
    notificationRepository = DoubleCheck.lazy(Provider { component.value.notificationRepositoryProvider.get() }) as Lazy<NotificationRepository>
    contactSyncRepository = DoubleCheck.lazy(Provider { component.value.contactSyncRepositoryProvider.get() }) as Lazy<ContactSyncRepository>
    devicePreferenceStore = DoubleCheck.lazy(Provider { component.value.devicePreferenceStoreProvider.get() }) as Lazy<DevicePreferenceStore>
    jobScheduler = DoubleCheck.lazy(Provider { component.value.jobSchedulerProvider.get() }) as Lazy<JobScheduler>
  }

  override fun onReceive(context: Context, intent: Intent?) {
    if (intent == null) {
      return
    }
    Logger.info(Extensions.logTag(this), "In onHandleIntent, action ${intent.action}")
    when (intent.action) {
      "com.syredor.core.notificationService.disableSync" -> {
        Logger.info(Extensions.logTag(this), "Disable contact syncing")
        // Users whose account cannot be found are skipped. With no stored users, nothing changes.
        for (user in devicePreferenceStore.get().allUsers) {
          val account = (contactSyncRepository.get().accountFinder.get() as AccountFinder).findAccount(user)
          if (account != null) {
            ContentResolver.setSyncAutomatically(account, ContactSyncSettings.getContactsAuthority(), false)
          }
        }
      }
      else -> {
        val action = intent.action
        val id = intent.getStringExtra("emailId")
        val user = intent.getStringExtra("userId")
        val mailboxIdStrings = intent.getStringArrayExtra("mailboxIds")

        // Mailbox ids are optional, but a missing action, email id or user id ends handling before
        // any alert is removed.
        if (action == null || id == null || user == null) {
          Logger.info(Extensions.logTag(this), "Invalid intent parameters: $action,$id,$user")
          return
        }

        val idInstance = EmailId(id)
        val userInstance = UserId(user)
        // A missing mailbox array becomes an empty one, so the job extras always hold an array.
        val mailboxIds = mailboxIdStrings?.map { MailboxId(it) }?.toTypedArray() ?: arrayOf()

        // Alerts are removed for every intent that passes the check above, including ones whose
        // action turns out to be unrecognised.
        notificationRepository.get().removeEmailAlerts(
          listOf(idInstance),
        )

        if (actionNames.contains(action)) {
          val jobInstance = jobScheduler.get()
          // The counter's current value becomes this job's id, and the counter advances for the
          // next broadcast. For example, 41 schedules job 41 and stores 42, while
          // Integer.MAX_VALUE schedules that id and stores 10.
          val jobId = AppUtils.retryLimit
          // Job ids restart at 10 once the counter would overflow
          if (jobId == Integer.MAX_VALUE) {
            AppUtils.retryLimit = 10
          } else {
            AppUtils.retryLimit = jobId + 1
          }
          jobInstance.schedule(
            JobInfo.Builder(jobId, ComponentName(context.applicationContext, JmapCallService::class.java))
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
              .setExtras(
                PersistableBundle().apply {
                  // Ids are stored as raw strings because a PersistableBundle holds only simple
                  // types; JmapCallService rebuilds the wrappers from them.
                  putString(JmapCallService.EXTRA_ACTION, action)
                  putString(JmapCallService.EXTRA_EMAIL_ID, idInstance.rawValue)
                  putString(JmapCallService.EXTRA_USER_ID, userInstance.rawValue)
                  putStringArray(JmapCallService.EXTRA_MAILBOX_IDS, mailboxIds.map { it.rawValue }.toTypedArray())
                },
              )
              .build(),
          )
        } else if (intent.action == "com.syredor.core.notificationService.removeNotifications") {
          // This action is only logged, since its alert was already removed above.
          Logger.info(Extensions.logTag(this), "Notification has been cleared")
        } else {
          Logger.info(Extensions.logTag(this), "Unrecognised intent action: ${intent.action}")
        }

        Logger.info(Extensions.logTag(this), "Finished handling action ${intent.action}")
      }
    }
  }

  companion object {
    /**
     * The broadcast sent when an email's notification is swiped away: it only clears it.
     */
    @JvmStatic
    fun createDeleteIntent(userId: UserId, emailId: EmailId, context: Context): Intent =
      NotificationReceiverIntents.skipOrMarkAsRead(userId, emailId, context)
  }
}
