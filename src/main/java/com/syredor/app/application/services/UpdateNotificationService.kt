/*
 * Refreshes one user's notifications as a scheduled job, running the notification repository's
 * update on a coroutine. When the update returns, the job finishes without asking for a
 * reschedule. Running coroutines are kept by job id so onStopJob can cancel them.
 */
package com.syredor.app.application.services

import android.app.job.JobParameters
import android.app.job.JobService
import com.syredor.jmap.models.core.UserId
import app.network.AppLogger as Logger
import app.network.NotificationHandler as NotificationRepository
import dagger.Lazy
import dagger.internal.DoubleCheck
import app.di.AppComponent
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import reader.PreferenceReader
import util.Extensions

class UpdateNotificationService : JobService() {
  lateinit var repository: Lazy<NotificationRepository>

  val jobs = java.util.Collections.synchronizedMap(mutableMapOf<Int, Job>())

  override fun onCreate() {
    Logger.info(Extensions.logTag(this), "Creating UpdateNotificationService")
    repository = DoubleCheck.lazy((PreferenceReader.from(this).component() as AppComponent).notificationRepositoryProvider) as Lazy<NotificationRepository>
    super.onCreate()
  }

  override fun onStartJob(params: JobParameters?): Boolean {
    if (params == null) {
      return false
    }

    val jobId = params.jobId
    val user = params.extras.getString(EXTRA_USER_ID)?.let { UserId(it) }
      ?: throw IllegalArgumentException("EXTRA_USER_ID must be set")

    Logger.info(Extensions.logTag(this), "Updating notifications for user: $user (jobId=$jobId)")
    // Starting lazily lets the job be stored in the map before its body can run and remove it.
    val job = GlobalScope.launch(start = CoroutineStart.LAZY) {
      repository.get().updateNotificationsUseCase(user)
      jobs.remove(jobId)
      jobFinished(params, false)
    }
    jobs[jobId] = job
    job.start()

    return true
  }

  override fun onStopJob(params: JobParameters?): Boolean {
    jobs[params?.jobId]?.cancel(null)
    params?.jobId?.let { jobs.remove(it) }
    // True asks the scheduler to retry the interrupted update later.
    return true
  }

  companion object {
    private const val EXTRA_USER_ID = "EXTRA_USER_ID"
  }
}
