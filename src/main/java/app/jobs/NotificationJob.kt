/*
 * Carries out one of five background tasks chosen by kind, casting the untyped scope field and
 * three arguments to whatever that kind needs. Kind 0 refreshes a user's notifications and tells
 * the update service whether to reschedule. Kind 1 fetches notification data for the current user
 * and pushes it into the web view as a JavaScript call. Kind 2 writes a bitmap into the image
 * cache, and kind 3 runs a biometric prompt and completes the controller's pending result. Any
 * other kind unlocks the app from the authenticate activity. The run parameter named scope is
 * separate from the field and serves only for log tags.
 */
package app.jobs

import android.app.job.JobParameters
import android.graphics.Bitmap
import app.background.SquishStageLambda
import app.bridge.KeyedHandler
import app.di.ServiceLocator
import app.imagecache.CacheJpegWriter
import app.imagecache.ImageSourceProvider
import app.attachments.SharedAttachment
import app.lock.AppUnlocker
import app.lock.BiometricAuthManager
import app.lock.BiometricController
import app.lock.BiometricPromptFactory
import app.lock.BiometricPromptParams
import app.lock.BiometricResult
import app.lock.PromptText
import app.lock.UnlockAppUseCaseParams
import media.ImageSize
import app.network.AppLogger
import app.network.NotificationHandler
import app.prompt.PromptHost
import app.push.cache.RetrieveNotificationDataUseCaseParams
import app.webview2.BridgeCoroutine
import app.webview2.WebViewModel
import com.syredor.app.R
import com.syredor.app.application.services.UpdateNotificationService
import com.syredor.app.ui.AuthenticateActivity
import com.syredor.jmap.models.core.UserId
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import util.Extensions

// <class name="app.jobs.NotificationJob">
class NotificationJob(
	private val kind: Int,
	private var scope: Any?,
	private val jobId: Int,
	private val firstArg: Any?,
	private val secondArg: Any?,
	private val thirdArg: Any?,
) {
	suspend fun run(scope: CoroutineScope) {
		if (this.kind == 0) {
			AppLogger.logInfo(Extensions.logTag(scope), "Performing notification update (jobId=${this.jobId})")
			val updateService = this.firstArg as UpdateNotificationService
			val userId = this.secondArg as UserId
			val jobParams = this.thirdArg as JobParameters

			val notificationHandler = ((updateService.repository.get()) as NotificationHandler)
			val successful = notificationHandler.updateNotificationsUseCase(userId)

			if (successful) {
				AppLogger.logInfo(Extensions.logTag(scope), "Updated notifications (jobId=${this.jobId})")
			} else {
				AppLogger.logInfo(Extensions.logTag(scope), "Failed updating notifications. Rescheduling. (jobId=${this.jobId})")
			}
			// Reschedules exactly when the update failed: false from the use case becomes true for
			// jobFinished.
			updateService.jobFinished(jobParams, !successful)
		} else if (this.kind == 1) {
			val viewModel = this.thirdArg as WebViewModel
			// With no signed-in user there is nothing to fetch, so the task returns before any
			// work starts.
			val userId = viewModel.repository.preferences.currentUserOrNull ?: return
			val useCase = viewModel.retrieveNotificationDataUseCase
			val param = RetrieveNotificationDataUseCaseParams(userId)
			// The fetch runs in a new Default-dispatcher scope rather than the caller's, so it is
			// not a child of the caller's job. It is awaited immediately and the result is cast to
			// a list.
			val deferred = CoroutineScope(Dispatchers.Default).async { BridgeCoroutine(useCase, param, 4).run(this) }
			val notifications = deferred.await() as List<Any?>
			// An empty list stops here, so no script is queued.
			if (notifications.isEmpty()) return
			// The list is transformed by SquishStageLambda on the IO dispatcher, and the result is
			// cast back to a list.
			val mappedList = withContext(
				Dispatchers.IO,
				SquishStageLambda(notifications, 2)
			) as List<Any?>
			// Serialised with a raw List adapter from the shared Moshi instance and embedded as a
			// literal argument. A two-item list yields FM.doAction('setIncomingNotifications',
			// [..., ...]);
			val json = ServiceLocator.appComponent().moshiProvider().get().adapter(List::class.java).toJson(mappedList)
			val javascript = "FM.doAction('setIncomingNotifications', $json);"
			viewModel.jsActionSubject.onNext(KeyedHandler(javascript, KeyedHandler.EMPTY_HANDLER))
		} else if (this.kind == 2) {
			// yield checks for cancellation, so a cancelled caller stops before any bitmap work
			// begins.
			yield()
			val provider = this.scope as ImageSourceProvider
			val bitmap = this.firstArg as Bitmap
			val imageSize = this.secondArg as ImageSize
			val imageRequest = this.thirdArg as SharedAttachment
			// coroutineScope makes the writer's work a child of this call, so run returns only
			// after the write finishes or fails.
			coroutineScope { CacheJpegWriter(imageRequest, provider, imageSize, bitmap).write(this) }
		} else if (this.kind == 3) {
			val controller = this.scope as BiometricController
			val context = this.firstArg as CoroutineContext
			val promptHost = this.secondArg as PromptHost
			val promptText = this.thirdArg as PromptText
			val authManager = controller.authManager.get() as BiometricAuthManager
			val promptParams = BiometricPromptParams(promptHost, promptText, true, BiometricPromptFactory(controller, 0))
			val deferred = authManager.authenticate(context, promptParams)
			val biometricResult = deferred.await() as BiometricResult
			// If the controller has no pending result, the biometric outcome is discarded.
			controller.pendingResult?.complete(biometricResult)
		} else {
			val authActivity = this.thirdArg as AuthenticateActivity
			val unlocker = authActivity.appUnlocker.get() as AppUnlocker
			val promptText = PromptText(
				authActivity.getString(R.string.authenticate_prompt_description),
				authActivity.getString(R.string.cancel)
			)
			val biometricRequired = authActivity.appSettings.get().authRequiresBiometric

			val params = UnlockAppUseCaseParams(
				activity = authActivity,
				copy = promptText,
				requiresBiometrics = biometricRequired,
				force = false,
				unlockAppResultLauncher = authActivity.biometricPromptResult
			)
			// If unlocking throws IllegalStateException, the unlocker's state is rebuilt from the
			// activity and the unlock is tried exactly once more. A second failure propagates out
			// of run.
			val deferred = try {
				unlocker.unlock(EmptyCoroutineContext, params).await()
			} catch (e: IllegalStateException) {
				unlocker.restoreState(unlocker.createRecoveryState(authActivity))
				unlocker.unlock(EmptyCoroutineContext, params).await()
			}
			// The activity receives the unlock result from whichever attempt succeeded.
			authActivity.onUnlockResult(deferred)
		}
	}
}
// </class>
