/*
 * Refreshes each stored user's session preferences from the JMAP server, and separately creates
 * one notification channel per stored user. subscribe walks the user settings map and, for each
 * user, fetches preferences and mailboxes concurrently inside a blocking coroutine. It writes the
 * inbox, archive, junk and trash mailbox ids and the display name into that user's session, and
 * removes users whose credentials are rejected. After all users are handled it runs the
 * app-shortcut update and completes the emitter at most once. run, the CancelListener action,
 * shares only the owner's preferences and notifications with subscribe.
 */
package app.account

import bb.CoroutineBuilders
import app.dispatchers.DefaultDispatchers
import io.reactivex.rxjava3.disposables.Disposable as DisposableResource
import io.reactivex.rxjava3.internal.disposables.DisposableHelper as DisposalState
import app.emitters.CompletionEmitter
import app.emitters.downstream
import app.emitters.get
import app.emitters.getAndSet
import io.reactivex.rxjava3.functions.Action as CancelListener
import app.network.AppLogger
import app.network.FailedMailboxIdUpdate
import app.notification.NotificationChannelParams
import io.reactivex.rxjava3.core.CompletableObserver as CompletionObserver
import coroutines.CoroutineUtils
import com.syredor.app.application.SyredorApplication
import com.syredor.jmap.api.JmapApiException
import com.syredor.jmap.models.core.NotAuthenticatedException
import com.syredor.jmap.models.core.authenticatedOrException
import com.syredor.jmap.models.email.MailBoxRole
import com.syredor.jmap.models.email.findMailboxWithRole
import util.Extensions

/** Update mailbox IDs in user preferences. */
internal class MailboxIdUpdateTask constructor(
  private val owner: AccountRepository
) : CancelListener {

    /**
     * Passes each user id with its settings entry to the channel use case; an empty settings map
     * creates no channels.
     */
    override fun run() {
        val notifications = owner.notifications
        val users = owner.preferences.getUserSettingsMap()
        for ((userId, value) in users) {
            notifications.createNotificationChannelUseCase(NotificationChannelParams(userId, value))
        }
    }

    /**
     * Blocks the calling thread through the back-off sleeps and blockOn, handling users one after
     * another.
     */
    fun subscribe(it: CompletionEmitter) {
        AppLogger.logInfo(Extensions.logTag(owner), "updateMailboxIds for users=${owner.preferences.getUserSettingsMap()}")
        for ((userId, _) in owner.preferences.getUserSettingsMap()) {
            AppLogger.logInfo(Extensions.logTag(owner), "updateMailboxIds($userId)")
            // Set once an attempt ends in success or in a failure that is not retried; later
            // iterations then hit the continue below without sleeping.
            var attemptMade = false
            /**
             * Try up to three times; only errors other than authentication failures are retried
             */
            for (i in 0..2) {
                if (attemptMade) {
                    continue
                }
                try {
                    // Back-off grows linearly: 0 ms before the first attempt, 1000 ms before the
                    // second and 2000 ms before the third.
                    Thread.sleep((i * 1000).toLong())
                    CoroutineBuilders.blockOn {
                        AppLogger.logInfo(Extensions.logTag(owner), "Updating preferences for userId=${userId.rawValue}")
                        // Throws NotAuthenticatedException for unauthenticated credentials, which
                        // is caught below before any request starts.
                        val credentials = owner.getCredentials(userId).authenticatedOrException()
                        val preferences = owner.preferences.getSession(userId)
                        val ioScope = SyredorApplication.coroutineScope
                        val ioDispatcher = DefaultDispatchers.ioContext.value
                        // Both requests start before either is awaited, so they run concurrently
                        // on the IO dispatcher; an exception from either await ends the attempt
                        // before any session field is written.
                        val preferenceRequest = CoroutineBuilders.startAsync(ioScope, ioDispatcher) {
                            owner.jmapApi.getPreferences(credentials)
                        }
                        val mailboxesRequest = CoroutineBuilders.startAsync(SyredorApplication.coroutineScope, ioDispatcher) {
                            owner.jmapApi.getMailboxes(credentials)
                        }
                        val preferencesResult = preferenceRequest.await()
                        val mailboxesResult = mailboxesRequest.await()
                        preferences.archiveMailboxId = mailboxesResult.findMailboxWithRole(MailBoxRole.ARCHIVE).id
                        preferences.inboxMailboxId = mailboxesResult.findMailboxWithRole(MailBoxRole.INBOX).id
                        // The JUNK role is stored as the spam mailbox id.
                        preferences.spamMailboxId = mailboxesResult.findMailboxWithRole(MailBoxRole.JUNK).id
                        preferences.trashMailboxId = mailboxesResult.findMailboxWithRole(MailBoxRole.TRASH).id
                        AppLogger.logInfo(Extensions.logTag(owner), "Prefs for ${userId.rawValue}=$preferencesResult")
                        // also update the display name
                        preferences.displayNameInternal = preferencesResult.userPrefs.displayName
                        // Refreshed after the display name changes, so the logger's user context
                        // reflects the updated preferences.
                        AppLogger.userContext = owner.preferences.userContext()
                    }
                } catch (e: NotAuthenticatedException) {
                    AppLogger.logError(Extensions.logTag(owner), "User is not authenticated ($userId)", e)
                    // attemptMade is set below, so this user gets no further attempt.
                    owner.preferences.removeUser(userId)
                } catch (e: Exception) {
                    // If the error is an auth error, catastrophically delete the user and stop retrying
                    if (e is JmapApiException && e.returnCode == 401) {
                        AppLogger.logError(Extensions.logTag(owner), "Invalid auth credentials sent while trying to update mailbox ids ($userId)", e)
                        AppLogger.logException(FailedMailboxIdUpdate(userId), Extensions.logTag(owner), e)
                        owner.preferences.removeUser(userId)
                    } else if (i < 2) {
                        // Log locally only
                        AppLogger.logError(Extensions.logTag(owner), "Push registration failed", e)
                        // Leaves attemptMade false, so the next iteration retries after a longer
                        // sleep.
                        continue
                    } else {
                        // Reached only on the third attempt (i == 2); the failure is reported, but
                        // the user is kept.
                        AppLogger.logError(Extensions.logTag(owner), "Push registration failed permanently", e)
                        AppLogger.logException(FailedMailboxIdUpdate(userId), Extensions.logTag(owner), e)
                    }
                }
                attemptMade = true
            }
        }
        // Runs once after all users, whether or not their updates succeeded.
        CoroutineUtils.execute(owner.updateAppShortcutsUseCase)
        // Complete the emitter unless it has already been disposed
        val disposed = DisposalState.DISPOSED
        // The get check skips the work when the emitter is already disposed. getAndSet then lets
        // only one caller see a non-disposed previous value, so onComplete fires at most once even
        // if disposal races with completion.
        if (it.get() !== disposed) {
            val previous = it.getAndSet(disposed)
            if (previous !== disposed) {
                try {
                    (it.downstream as CompletionObserver).onComplete()
                } finally {
                    (previous as DisposableResource?)?.dispose()
                }
            }
        }
    }
}
