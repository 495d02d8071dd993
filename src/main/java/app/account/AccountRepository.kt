/*
 * Gathers one account's data access in a single repository. Credentials and settings come from the
 * stored session, and a Room database holds JSON responses that are returned once and then
 * removed. Push registration fetches a token and combines it with the device id, the cipher key
 * and the current user's notification settings to build a push config. The compose state is kept
 * in a replaying relay that callers only observe. Uploads, dismissals and mailbox actions are
 * passed on to the injected services, and construction records the version code and starts
 * trimming the attachment cache.
 */
package app.account

import androidx.room.Room
import app.concurrent.launchSafely
import app.network.SecretBoxCipher as CryptographyManager
import app.network.AppLogger as ErrorLogger
import app.network.ErrorMessages
import app.network.FileDownloader
import app.network.NotificationHandler as NotificationRepository
import app.network.AppServices as PlayServicesManager
import app.network.PlayServicesStatus
import app.network.ContactsAuthorityProvider as PushTokenProvider
import app.push.cache.LogOutUseCase as LogOutUserUseCase
import app.push.cache.UpdateAppShortcutsUseCase
import app.provider.MoshiProvider as SessionUseCase
import app.settings.AppSettings
import app.storage.json.JsonResponse
import bridge.Sentinels
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.syredor.app.BuildConfig as VersionInfo
import com.syredor.app.data.domain.NotificationSettings
import com.syredor.app.data.storage.AppDatabase
import com.syredor.app.ui.webview.javascript.PushConfig
import com.syredor.jmap.api.JmapApiService
import com.syredor.jmap.api.ProgressRequestBody
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UploadFileResponse
import com.syredor.jmap.models.core.JmapId
import com.syredor.jmap.models.core.UserId
import app.push.cache.MigrateSessionUseCase
import com.syredor.jmap.models.core.authenticatedOrException
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.MailboxId
import app.jobs.MailboxMoveAction
import com.jakewharton.rxrelay3.BehaviorRelay
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.MainScope
import util.Extensions

/**
 * Two constructor parameters share the SessionUseCase type; the second is cast to dagger.Lazy each
 * time migrateSession is read.
 */
class AccountRepository(
    private val jmapApiService: JmapApiService,
    private val preferencesStore: AppSettings,
    private val cryptographyManager: CryptographyManager,
    val attachmentManager: FileDownloader,
    private val playServicesManager: PlayServicesManager,
    private val notificationRepository: NotificationRepository,
    private val logOutUserUseCase: LogOutUserUseCase,
    val updateAppShortcutsUseCase: UpdateAppShortcutsUseCase,
    private val transferCookiesUseCase: SessionUseCase,
    private val migrateSessionUseCase: SessionUseCase
) {
    /**
     * The relay starts at NONE and replays its latest value to each new subscriber; hide() hands
     * out a plain Observable, so callers can read the state but cannot push to it.
     */
    val state = BehaviorRelay.createDefault(ComposeState.NONE)
    val stateObservable: Observable<ComposeState> = state.hide()

    /**
     * Each new FCM token, as Firebase hands it to the messaging service.
     */
    val resultSubject: io.reactivex.rxjava3.subjects.PublishSubject<String> = io.reactivex.rxjava3.subjects.PublishSubject.create()

    /**
     * One database per repository, built from the settings context; both the read-once cache and
     * hasCachedEmail use it.
     */
    val database = Room.databaseBuilder(
        preferencesStore.context, AppDatabase::class.java, "syredor-cache-db"
    ).build()

    init {
        // Remember the current version code so later launches can detect a change
        val versionCode = VersionInfo.VERSION_CODE
        // The stored value is written only when it differs, so an unchanged version skips the
        // write.
        if (versionCode != preferencesStore.lastAppVersion) {
            preferencesStore.lastAppVersion = versionCode
        }
        val storageManager = attachmentManager.storageManager
        // Trimming is skipped without a storage manager and runs on MainScope, so the constructor
        // does not wait for it.
        if (storageManager != null) {
            MainScope().launchSafely {
                attachmentManager.trimCache(storageManager)
            }
        }
    }

    /**
     * Repeated states are dropped here: NONE, NONE, DONE reaches subscribers as NONE, DONE.
     */
    private val status by lazy {
        stateObservable.distinctUntilChanged()
    }

    /**
     * Unlike state, this relay keeps no value, so subscribers only see results sent after they
     * subscribe.
     */
    private val dependenciesResult = PublishRelay.create<Result<Unit>>()
    val dependenciesResultObservable: Observable<Result<Unit>> = dependenciesResult.hide()
    /** Each new push token, which the main screen hands to the page as its push config. */
    val settingsUpdates get() = resultSubject

    /**
     * Gives null for credentials of any other kind instead of throwing.
     */
    fun getAuthenticatedCredentials(userId: UserId): Credentials.Authenticated? {
        val creds = getCredentials(userId)
        return creds as? Credentials.Authenticated
    }

    fun getPlayServicesStatus(): PlayServicesStatus {
        val code = playServicesManager.apiAvailability.isGooglePlayServicesAvailable(playServicesManager.context, GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        // The availability code is matched against each enum entry's code, and any code with no
        // match becomes SERVICE_INVALID.
        return PlayServicesStatus.values().firstOrNull { it.code == code } ?: PlayServicesStatus.SERVICE_INVALID
    }

    fun getCredentials(id: UserId): Credentials {
        // The session is read from settings on every call; nothing is kept here.
        val settings = preferencesStore.getSession(id)
        return settings.accountSession.credentials
    }

    /**
     * Rows are read once: a query for s returns its rows and then deletes them, so a second call
     * with the same s gives an empty list.
     */
    fun loadCachedResponses(s: String): List<JsonResponse> {
        val dao = database.jsonResponseDao()
        // If the query throws, every cached row is deleted and an empty list is returned.
        val responses = runCatching {
            dao.query(s)
        }.getOrElse {
            // Unreadable cache: drop everything stored
            database.jsonResponseDao().deleteAll()
            emptyList()
        }
        // An empty result returns early, so no delete is issued.
        if (responses.isEmpty()) return emptyList()
        dao.delete(responses)
        return responses
    }

    /**
     * Any exception from fetching the token or building the config becomes a PushConfig.Error with
     * status FCM_REGISTRATION_FAILED.
     */
    suspend fun registerPushToken(): Sentinels {
        return try {
            val token = PushTokenProvider.getPushToken()
            buildPushConfig(token)
        } catch (ex: Exception) {
            val tag = Extensions.logTag(this)
            val error = ErrorMessages.pushRegistration
            ErrorLogger.logError(error, tag, ex)
            // The exception's message is used, or the error's default when it has none;
            // tokenDebugInfo then holds this message instead of a token.
            val msg = ex.message ?: error.defaultMessage()
            preferencesStore.tokenDebugInfo = msg
            PushConfig.Error(
                status = "FCM_REGISTRATION_FAILED",
                message = msg
            )
        }
    }

    fun buildPushConfig(token: String): PushConfig.Success {
        // tokenDebugInfo is overwritten with the token, so it always reflects the latest
        // registration outcome.
        preferencesStore.tokenDebugInfo = token
        val activeAccount = preferencesStore.currentUserOrNull
        val settings = activeAccount?.let { preferencesStore.getSession(it) }

        // With a signed-in user, the three action slots from that user's session are used in
        // order; without one, the defaults apply.
        val actions = if (settings != null) {
            listOf(
                settings.notificationAction1,
                settings.notificationAction2,
                settings.notificationAction3
            )
        } else {
            NotificationSettings.DEFAULT_ACTIONS
        }

        // Privacy mode comes from the same user's session and is false when nobody is signed in;
        // the session is looked up a second time here.
        val muted = preferencesStore.currentUserOrNull?.let { preferencesStore.getSession(it).notificationPrivate } ?: false
        val info = token

        // mayPushNotifications is always true; the encryption key comes from the cipher's
        // getOrCreateKey.
        return PushConfig.Success(
            token = info,
            deviceId = preferencesStore.deviceId,
            encryptionKey = cryptographyManager.getOrCreateKey(),
            mayPushNotifications = true,
            actions = actions,
            isPrivacyModeEnabled = muted
        )
    }

    fun getAppUrl2(): String {
        return preferencesStore.activeEndpoint.appUrl
    }

    /**
     * Where the compressed response cached for a push notification is kept: one folder per user.
     */
    fun getEmailCacheFile(userId: String, notificationId: String): java.io.File =
        java.io.File(preferencesStore.context.filesDir, "email_cache/$userId/$notificationId")

    fun hasCachedEmail(emailId: EmailId): Boolean {
        // This only checks for a row by the email's raw id and, unlike loadCachedResponses, leaves
        // the row in place.
        return database.jsonResponseDao().find(emailId.rawValue) != null
    }

    fun dismissNotifications(ids: List<JmapId>) {
        notificationRepository.removeEmailAlerts(ids)
    }

    fun uploadAttachment(userId: UserId, toUrl: String, body: ProgressRequestBody): UploadFileResponse {
        // Credentials go through authenticatedOrException, not the null-returning
        // getAuthenticatedCredentials.
        val credentials = getCredentials(userId).authenticatedOrException()
        return jmapApiService.uploadFile(credentials, toUrl, body)
    }

    val preferences: AppSettings get() = preferencesStore

    /** Where the notification channel set-up notes a failure: the app's log. */
    val log get() = ErrorLogger

    /** The compose state, as the main screen's page model follows it. */
    val stateStream get() = stateObservable

    /** Signs a user out (the page's didLogout). */
    val logOutUser: LogOutUserUseCase get() = logOutUserUseCase

    /** Keeps each account's session cookies in step with the web view's. */
    @Suppress("UNCHECKED_CAST")
    val migrateSession: dagger.Lazy<MigrateSessionUseCase> get() = migrateSessionUseCase as dagger.Lazy<MigrateSessionUseCase>

    /** The folder the cached notification emails are kept in, one folder per account. */
    val lazyState = lazy { java.io.File(preferencesStore.context.filesDir, "email_cache") }

    /**
     * Getters like this return the same constructor-injected instance on every read.
     */
    val jmapApi: JmapApiService get() = jmapApiService

    val notifications: NotificationRepository get() = notificationRepository

    val transferCookies: SessionUseCase get() = transferCookiesUseCase

    /**
     * Each mail action builds a new MailboxMoveAction from this repository and an integer code and
     * calls it at once with the same arguments; the five methods differ only in that code.
     */
    fun archiveEmail(userId: UserId, emailId: EmailId, mailboxIds: Array<MailboxId>) = MailboxMoveAction(this, 0)(userId, emailId, mailboxIds)

    fun deleteEmail(userId: UserId, emailId: EmailId, mailboxIds: Array<MailboxId>) = MailboxMoveAction(this, 1)(userId, emailId, mailboxIds)

    fun pinEmail(userId: UserId, emailId: EmailId, mailboxIds: Array<MailboxId>) = MailboxMoveAction(this, 2)(userId, emailId, mailboxIds)

    fun spamEmail(userId: UserId, emailId: EmailId, mailboxIds: Array<MailboxId>) = MailboxMoveAction(this, 3)(userId, emailId, mailboxIds)

    fun markEmailRead(userId: UserId, emailId: EmailId, mailboxIds: Array<MailboxId>) = MailboxMoveAction(this, 4)(userId, emailId, mailboxIds)
}
