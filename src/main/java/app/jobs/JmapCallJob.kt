/*
 * Runs one JMAP action for a user and email as a platform job, then tells the job service whether
 * the job should be rescheduled. The action is passed in as a function, so this retry policy wraps
 * any call of that shape. run invokes the action once and sorts any thrown exception into retry or
 * give up. It then calls jobFinished once the action has returned or an Exception has been caught.
 */
package app.jobs

import android.app.job.JobParameters
import app.network.AppLogger
import app.network.FailedNotificationAction
import com.syredor.app.application.services.JmapCallService
import com.syredor.jmap.api.JmapApiException
import com.syredor.jmap.models.core.NotAuthenticatedException
import com.syredor.jmap.models.core.UserId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailboxId
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import util.Extensions

// <class name="app.jobs.JmapCallJob">
class JmapCallJob(
	private val action: Function3<UserId, EmailId, Array<MailboxId>, Unit>,
	private val actionName: String,
	private val userId: UserId,
	private val emailId: EmailId,
	private val mailboxIds: Array<MailboxId>,
	private val jobService: JmapCallService,
	private val jobId: Int,
	private val jobParameters: JobParameters,
) {
	fun run(scope: CoroutineScope) {
		val configLoader = Extensions.logTag(scope)
		AppLogger.logInfo(configLoader, "Performing jmap call (jobId=$jobId")
		// Starts true so that only a successful call, or a failure judged permanent, clears it. An
		// IOException falls through with it still set.
		var needsReschedule = true
		try {
			action(userId, emailId, mailboxIds)
			needsReschedule = false
		} catch (e: JmapApiException) {
			AppLogger.logException(FailedNotificationAction(actionName), Extensions.logTag(scope), e)
			// Only a 503 or an empty response counts as transient. For example, returnCode 500
			// with a body clears the flag, while 503 keeps it set whatever the body.
			if (e.returnCode != 503 && !e.emptyResponse) {
				needsReschedule = false
			}
		} catch (e: NotAuthenticatedException) {
			AppLogger.logError(Extensions.logTag(scope), "Attempting notification action($actionName) on unauthenticated user", e)
			needsReschedule = false
		} catch (e: IOException) {
			// I/O failures keep needsReschedule set so the job is retried
		} catch (e: Exception) {
			AppLogger.logException(FailedNotificationAction(actionName), Extensions.logTag(scope), e)
			needsReschedule = false
		}
		// Hands the retry decision to the job service along with the parameters this job was
		// started with.
		jobService.jobFinished(jobParameters, needsReschedule)
	}
}
// </class>
