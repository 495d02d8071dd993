/*
 * Reacts to incoming push messages of three kinds. A content-available push may start a contacts
 * sync, and it schedules a background job for the user when the notification update returns false.
 * A badge push sets or clears the launcher badge. An alert push is either dropped for a user with
 * no stored settings, which logs that user out, or appended to the emitted list of alerts.
 * Handlers are fetched from the injected providers on each push rather than kept in fields.
 */
package app.push

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import app.account.AccountRepository
import app.background.ServiceFactory
import app.backend.ServiceProvider
import app.network.AccountFinder
import app.network.AppLogger
import app.network.ContactsAuthorityProvider
import app.network.ContactsPermissionChecker
import app.network.NotificationHandler
import app.network.SystemServiceFactory
import app.platform.BuildVersion
import badge.BadgeException
import badge.BadgeUpdater
import com.syredor.app.application.services.UpdateNotificationService
import com.syredor.app.data.domain.notifications.PushNotification
import compat.PermissionCompat
import io.reactivex.rxjava3.disposables.CompositeDisposable
import javax.inject.Provider as Factory
import util.Extensions

/**
 * Both Factory parameters are resolved with get() at the moment of use and cast to
 * NotificationHandler or ContactsPermissionChecker.
 */
class PushNotificationHandler(
    val notificationRepository: Factory<*>,
    val contactSyncRepository: Factory<*>,
    val repository: AccountRepository,
    val convertPushNotificationUseCase: ServiceProvider,
    val cacheNotificationDataUseCase: ServiceProvider,
    context: Context
) {
    val disposables = lazy { CompositeDisposable() }
    val lazyCounter = lazy(ServiceFactory(10))
    /**
     * Created on first use and cast to JobScheduler when a job is scheduled.
     */
    val lazyJobScheduler = lazy(SystemServiceFactory(context, 4))
    /**
     * Only the application context is kept, so no shorter-lived context passed in is retained.
     */
    val appContext: Context = context.applicationContext

    fun onPushNotification(
        pushNotification: PushNotification
    ) {
        when (pushNotification) {
            is PushNotification.ContentAvailable -> {
                val bundle: PushNotification.ContentAvailable = pushNotification
                val userId = bundle.userId
                AppLogger.logInfo(Extensions.logTag(this), "Received 'content-available' push")
                val context = appContext
                val permissions = ContactsPermissionChecker.CONTACT_PERMISSIONS
                // Only the first two permission entries are checked. A check result other than 0
                // ends the loop without a sync.
                var i = 0
                // Requests a contacts sync only when every contacts permission is granted.
                while (true) {
                    if (i >= 2) {
                        val checker = contactSyncRepository.get() as ContactsPermissionChecker
                        val accountFinder = checker.accountFinder
                        val account = (accountFinder.get() as AccountFinder).findAccount(userId)
                        // A sync needs the user's account to exist and both global and per-account
                        // contacts auto-sync to be on. The account is looked up again before the
                        // request.
                        if (account != null && ContentResolver.getMasterSyncAutomatically()
                            && ContentResolver.getSyncAutomatically(account, ContactsAuthorityProvider.getContactsAuthority())
                        ) {
                            val syncAccount = (accountFinder.get() as AccountFinder).findAccount(userId)
                            if (syncAccount != null) {
                                val authority = ContactsAuthorityProvider.getContactsAuthority()
                                val extras = Bundle()
                                ContentResolver.requestSync(syncAccount, authority, extras)
                            }
                        }
                        break
                    }
                    if (PermissionCompat.check(context, permissions[i]) != 0) {
                        break
                    }
                    i++
                }
                val notificationHandler = this.notificationRepository.get() as NotificationHandler
                if (
                    !(notificationHandler.updateNotificationsUseCase(userId) as Boolean)
                ) {
                    val componentName =
                        ComponentName(context, UpdateNotificationService::class.java)
                    // The job id is the hash of the user id, so a second push for the same user
                    // reuses the id and replaces the pending job instead of adding another.
                    val jobServiceBuilder = JobInfo.Builder(userId.rawValue.hashCode(), componentName)
                    // The job is not kept across reboots, needs any network connection (type 1)
                    // and requires a battery that is not low.
                    jobServiceBuilder.setPersisted(false)
                    jobServiceBuilder.setRequiredNetworkType(1)
                    jobServiceBuilder.setRequiresBatteryNotLow(true)
                    // The byte estimate call exists only from Android P, so older releases skip
                    // it.
                    if (BuildVersion.isAtLeastP) {
                        jobServiceBuilder.setEstimatedNetworkBytes(1000L, 1000L)
                    }
                    val persistableBundle = PersistableBundle(1)
                    persistableBundle.putString("EXTRA_USER_ID", userId.rawValue)
                    jobServiceBuilder.setExtras(persistableBundle)
                    val jobScheduler =
                        this.lazyJobScheduler.value as JobScheduler
                    jobScheduler.schedule(jobServiceBuilder.build())
                }
                return
            }
            is PushNotification.Badge -> {
                val i = pushNotification.count
                AppLogger.logInfo(Extensions.logTag(this), "Received 'badge' push")
                val repository = this.repository
                val notifications = notificationRepository.get() as NotificationHandler
                val context = notifications.context
                // With badges disabled the count is forced to 0, which clears the badge. Badge
                // failures are logged only when debug logging is on for ShortcutBadger, and they
                // never stop the push.
                if (notifications.areBadgesEnabledUseCase.isEnabled(Unit)) {
                    try {
                        BadgeUpdater.applyCount(context, i)
                    } catch (e: BadgeException) {
                        if (Log.isLoggable("ShortcutBadger", 3)) {
                            Log.d("ShortcutBadger", "Unable to execute badge", e)
                        }
                    }
                } else {
                    try {
                        BadgeUpdater.applyCount(context, 0)
                    } catch (e: BadgeException) {
                        if (Log.isLoggable("ShortcutBadger", 3)) {
                            Log.d("ShortcutBadger", "Unable to execute badge", e)
                        }
                    }
                }
                AppLogger.logInfo(Extensions.logTag(repository), "Received notification callback and updated badge count to $i.")
                return
            }
            is PushNotification.Alert -> {
                val bundle: PushNotification.Alert = pushNotification
                val notification = bundle.notification
                // Alerts that carry no notification are ignored.
                if (notification != null) {
                    val notificationHandler = this.notificationRepository.get() as NotificationHandler
                    val notification2 = notification.userId
                    val preferenceStore = notificationHandler.preferenceStore
                    // A notification for a user missing from the settings map is taken as one for
                    // a logged-out user. That user is logged out and the alert is not stored. A
                    // null user id skips this check.
                    if (notification2 != null && !preferenceStore.getUserSettingsMap().keys.contains(notification2)) {
                        AppLogger.logInfo(Extensions.logTag(notificationHandler), "Notification received for logged out user: $notification2")
                        notificationHandler.logOutUserUseCase(notification2)
                        return
                    }
                    val notificationStore = notificationHandler.pushAlertStore
                    val subject = notificationStore.alerts
                    val pushAlertSubject2 = subject.value
                    // Appends to a copy of the current list and emits the copy, so the list
                    // already published is left unchanged. If the subject has no value yet, the
                    // alert is dropped.
                    if (pushAlertSubject2 != null) {
                        val list = pushAlertSubject2.toMutableList()
                        if (list != null) {
                            list.add(notification)
                            subject.onNext(list)
                        }
                    }
                }
                return
            }
        }
    }
}
