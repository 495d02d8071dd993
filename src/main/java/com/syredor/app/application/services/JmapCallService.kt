/*
 * Runs one queued email action per scheduled job, reading the action, email, user and mailbox ids
 * from the job extras that NotificationReceiver writes. onCreate binds each action string to the
 * matching AccountRepository method. onStartJob launches a JmapCallJob coroutine for a valid
 * request and records it by job id, and onStopJob cancels and forgets that coroutine.
 */
package com.syredor.app.application.services

import app.account.AccountRepository
import android.app.job.JobParameters
import android.app.job.JobService
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailboxId
import app.network.AppLogger as Logger
import app.jobs.JmapCallJob
import dagger.Lazy
import dagger.internal.DoubleCheck
import app.di.AppComponent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import reader.PreferenceReader
import java.util.Collections
import util.Extensions

class JmapCallService : JobService() {
  /**
   * Running coroutines, keyed by job id. The synchronized wrapper lets onStopJob and finishing
   * coroutines use the map from different threads.
   */
  val jobs = Collections.synchronizedMap(mutableMapOf<Int, Job>())

  lateinit var repository: Lazy<AccountRepository>
  lateinit var functionMap: Map<String, (UserId, EmailId, Array<MailboxId>) -> Unit>

  override fun onCreate() {
    Logger.info(Extensions.logTag(this), "Creating JmapCallService")
    repository = DoubleCheck.lazy((PreferenceReader.from(this).component() as AppComponent).accountRepositoryProvider) as Lazy<AccountRepository>
    super.onCreate()
    val repository = repository.get()
    // Built eagerly, so the repository is fetched as soon as the service is created rather than on
    // the first job.
    functionMap = mapOf(
      ACTION_ARCHIVE to repository::archiveEmail,
      ACTION_DELETE to repository::deleteEmail,
      ACTION_PIN to repository::pinEmail,
      ACTION_SPAM to repository::spamEmail,
      ACTION_MARK_AS_READ to repository::markEmailRead,
    )
  }

  override fun onStartJob(params: JobParameters?): Boolean {
    if (params == null) {
      return false
    }

    val jobId = params.jobId
    val action = params.extras.getString(EXTRA_ACTION)
    val actionFunc = action?.let { functionMap[it] }
    // Each missing or unknown value is logged separately, so a bad job reports all its problems
    // before being rejected below.
    if (actionFunc == null) {
      Logger.info(Extensions.logTag(this), "Illegal value for EXTRA_ACTION: $action")
    }

    val emailId = params.extras.getString(EXTRA_EMAIL_ID)
      ?.run(::EmailId)
    if (emailId == null) {
      Logger.info(Extensions.logTag(this), "Must contain an EXTRA_EMAIL_ID")
    }

    val user = params.extras.getString(EXTRA_USER_ID)
      ?.run(::UserId)
    if (user == null) {
      Logger.info(Extensions.logTag(this), "Must contain an EXTRA_USER_ID")
    }

    val mailboxIds = params.extras.getStringArray(EXTRA_MAILBOX_IDS)
      ?.map { MailboxId(it) }
      ?.toTypedArray() ?: arrayOf()

    if (actionFunc == null || emailId == null || user == null) {
      // Returning false tells the scheduler no work is pending, so a malformed job is dropped
      // rather than retried.
      return false
    }

    // Returning true keeps the job open until JmapCallJob calls jobFinished, asking for a
    // reschedule only when the call may succeed later.
    synchronized(jobs) {
      // The map's lock is held while the job is stored, and the coroutine's remove needs the same
      // lock. A coroutine that finishes quickly therefore cannot remove its entry before it is
      // added.
      jobs[jobId] = GlobalScope.launch {
        // action is non-null here because actionFunc was looked up from it.
        JmapCallJob(actionFunc, action!!, user, emailId, mailboxIds, this@JmapCallService, jobId, params).run(this)
        jobs.remove(jobId)
      }
    }

    return true
  }

  override fun onStopJob(params: JobParameters?): Boolean {
    jobs[params?.jobId]?.cancel(null)
    params?.jobId?.let { jobs.remove(it) }
    // Returning true asks the scheduler to run the stopped job again later.
    return true
  }

  companion object {
    const val EXTRA_EMAIL_ID = "extra_email_id"
    const val EXTRA_ACTION = "extra_action"
    const val EXTRA_MAILBOX_IDS = "extra_mailbox_ids"
    const val EXTRA_USER_ID = "user_id"

    private const val ACTION_DELETE = "com.syredor.core.notificationService.deleteMessage"
    private const val ACTION_PIN = "com.syredor.core.notificationService.pinMessage"

    private const val ACTION_ARCHIVE = "com.syredor.core.notificationService.archiveEmail"

    private const val ACTION_SPAM = "com.syredor.core.notificationService.spamMessage"

    private const val ACTION_MARK_AS_READ = "com.syredor.core.notificationService.markMessageRead"
  }
}
