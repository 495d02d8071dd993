package app.webview2

import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.account.AccountRepository
import app.account.ComposeState
import app.account.MailboxIdUpdateTask
import app.backend.LambdaDispatcher
import app.background.NotificationDependencies
import app.bridge.KeyedHandler
import app.cookies.CookieUtils
import app.di.ServiceLocator
import app.attachments.FileInfo
import app.jobs.NotificationJob
import mailto.CreateMailToLinkUseCase
import app.network.AppLogger
import app.network.sendPushConfigBlock
import app.push.cache.GetStartUrlForUserUseCase
import app.push.cache.LogInUseCase
import app.push.cache.SyreDorRepositoryHolder as RetrieveNotificationDataUseCase

import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.data.domain.models.Session
import com.syredor.app.ui.webview.javascript.Action
import com.syredor.jmap.api.ProgressRequestBody
import com.syredor.jmap.models.core.UserId

import image.squish.SquishTrigger
import sessions.SessionCookies

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import util.Extensions
import rx.ConsumerAdapter

class WebViewModel(
    val repository: AccountRepository,
    val webViewCookieStore: CookieUtils,
    val canSquishFilesUseCase: SquishTrigger,
    val createMailToLinkUseCase: CreateMailToLinkUseCase,
    val getStartUrlForUserUseCase: GetStartUrlForUserUseCase,
    val retrieveNotificationDataUseCase: RetrieveNotificationDataUseCase,
    val logInUseCase: LogInUseCase,
    val resizeFileSheetViewModel: NotificationDependencies,
) : ViewModel() {

    val disposables = lazy { CompositeDisposable() }

    var isPageLoaded = false

    /**
     * The page keeps running its timers through one pause, such as a picker started for it.
     */
    var keepAliveOnPause = false

    val composeRequestSubject = PublishSubject.create<Any>()

    val jsActionSubject = PublishSubject.create<KeyedHandler>()

    val notificationSubject = PublishSubject.create<Any>()

    val fileErrorSubject = PublishSubject.create<Any>()

    val loginSubject = PublishSubject.create<Any>()

    /**
     * The session of the account the page signed in with, and the signed-in cookies to store.
     */
    val sessionSubject = BehaviorSubject.create<Session>()
    val sessionUpdates = PublishSubject.create<SessionCookies>()

    init {
        // Each session the page signs in with is logged in at once, on the submitting thread; a
        // failed log-in is logged and later sessions still go through.
        disposables.value.add(
            sessionUpdates.doOnNext { logInUseCase.logIn(it) }
                .doOnError { AppLogger.logError(Extensions.logTag(this), "Log-in failed", it) }
                .retry()
                .subscribe(),
        )
    }

    /**
     * The account picked in the page's account chooser.
     */
    val selectedAccount = PublishSubject.create<Any>()

    val updateRequiredEvents = PublishSubject.create<Unit>()
    val serviceStatusEvents = PublishSubject.create<Any>()

    val composeRequests: Observable<Any> = composeRequestSubject.hide()
    val notifications: Observable<Any> = notificationSubject.hide()
    val jsActions: Observable<KeyedHandler> = jsActionSubject.hide()
    val fileErrors: Observable<Any> = fileErrorSubject.hide()
    val loginEvents: Observable<Any> = loginSubject.hide()

    // Files

    val uploadedFiles = mutableMapOf<String, FileInfo>()
    val uploadErrorFiles = mutableMapOf<String, ProgressRequestBody>()

    override fun onCleared() {
        resizeFileSheetViewModel.scope.cancel()
        disposables.value.dispose()
    }

    fun getStartUrl(
        userId: UserId?,
        desktopMode: Boolean,
        darkMode: Boolean,
        xRay: Boolean,
    ): String {
        // The given id wins, then the stored current user, then an empty id, so this never fails
        // for lack of a user.
        val userId = userId ?: repository.preferences.currentUserOrNull ?: UserId("")

        val startUrl = getStartUrlForUserUseCase.provide(userId)

        // The "u" parameter is kept on the start URL and dropped only when a caller of buildUrl
        // asks for it.
        return buildUrl(startUrl, desktopMode, darkMode, xRay, removeUParam = false)
    }

    fun buildUrl(
        url: String,
        desktopMode: Boolean,
        darkMode: Boolean,
        xRay: Boolean,
        removeUParam: Boolean,
    ): String {
        val builder = url.toHttpUrlOrNull()?.newBuilder()

        // Desktop mode applies only when the caller asks for it and the preference allows it.
        // Otherwise any force_screenSize already in the URL is stripped, so
        // "?force_screenSize=desktop" does not carry over into a mobile load.
        if (desktopMode && repository.preferences.isRequestDesktopSiteEnabled) {
            builder?.setQueryParameter("force_screenSize", "desktop")
        } else {
            builder?.removeAllQueryParameters("force_screenSize")
        }

        // The theme is always present; setQueryParameter replaces any earlier theme value rather
        // than adding a second one.
        builder?.setQueryParameter("theme", if (darkMode) "dark" else "light")

        if (xRay) {
            builder?.setQueryParameter("xray", "1")
        } else {
            builder?.removeAllQueryParameters("xray")
        }

        if (removeUParam) {
            builder?.removeAllQueryParameters("u")
        }

        // When the URL does not parse, the builder is null, every edit above is skipped and the
        // input comes back unchanged.
        return builder?.build()?.toString() ?: url
    }

    fun openCompose(
        mailToLink: MailToLink,
        onSetAppState: Boolean,
    ) {
        // Attachments are recorded by appFileId before the page is told, so onFileUploadError can
        // find and clean them up later. A repeated id replaces the earlier entry.
        mailToLink.attachments?.forEach { attachment ->
            uploadedFiles[attachment.appFileId] =
                FileInfo(
                    attachment.name,
                    attachment.appFileId,
                    attachment.type,
                    attachment.size,
                )
        }

        val moshi = ServiceLocator.appComponent().moshiProvider().get()
        val json = moshi.adapter(MailToLink::class.java).toJson(mailToLink)
        val action = "FM.doAction('goCompose', $json);"
        jsActionSubject.onNext(
            KeyedHandler(action, KeyedHandler.defaultCallback),
        )

        if (onSetAppState) repository.state.accept(ComposeState.WAITING)
    }

    fun onAuthResponse(uri: Uri?) {
        AppLogger.logInfo(Extensions.logTag(this), "onAuthResponse(${uri?.scheme})")

        if (uri == null || uri.scheme != "fmappauth") {
            return
        }

        // The scheme-specific part holds the path, followed by the query after '?'.
        val path = uri.schemeSpecificPart
        // For example, a scheme-specific part of "x?y=1" gives "x".
        val data = path.substringBefore('?')
        // For a name that repeats, getQueryParameter returns only its first value.
        val extra: Map<String, String?> = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }

        AppLogger.logInfo(Extensions.logTag(this), "onAuthResponse($data, ${extra.keys})")

        val args = Action.DidExternalLogin.Args(data, extra)
        val moshi = ServiceLocator.appComponent().moshiProvider().get()
        val adapter = moshi.adapter(Action.DidExternalLogin.Args::class.java)
        val json = adapter.toJson(args)

        val action = "FM.doAction('didExternalLogin', $json);"
        jsActionSubject.onNext(
            KeyedHandler(action, KeyedHandler.defaultCallback),
        )

        // Blocks the calling thread until the job finishes.
        runBlocking { NotificationJob(1, null, 0, null, null, this@WebViewModel).run(this) }
    }

    fun observeRepository() {
        // Refreshes the mailbox roles, then sets up the notification channels, on the IO
        // scheduler. A failure is logged (LambdaDispatcher kind 6); it ends the chain.
        val source =
            Completable.create { MailboxIdUpdateTask(repository).subscribe(it) }
                .subscribeOn(Schedulers.io())
                .andThen(Completable.fromAction { MailboxIdUpdateTask(repository).run() })
                .onErrorComplete(
                    ConsumerAdapter(LambdaDispatcher(repository, 6), 7),
                )
        disposables.value.add(source.subscribe())

        // Runs on the IO dispatcher and is cancelled with viewModelScope when the model is
        // cleared.
        viewModelScope.launch(Dispatchers.IO, block = sendPushConfigBlock(this))
    }

    /**
     * With the notification permission already held: the same work as on its grant, the mailbox
     * refresh and then the push configuration (token, device id, key) to the page.
     */
    fun requestPushConfig() = observeRepository()

    // The names the main screen calls these by.
    val jsCommands get() = jsActionSubject
    val mailToLinkUseCase get() = createMailToLinkUseCase

    fun openComposer(mailToLink: MailToLink, onSetAppState: Boolean) = openCompose(mailToLink, onSetAppState)

    fun onWebauthnResult(uri: Uri?) = onAuthResponse(uri)

    fun sendMessage(keyedHandler: KeyedHandler) = forwardJsAction(keyedHandler)

    /**
     * The start URL of [userId] (the current user when null), in the dark or light theme; the
     * desktop layout when [desktopMode] is on (and the desktop-site setting allows it).
     */
    fun buildUrl(userId: UserId?, darkMode: Boolean, desktopMode: Boolean, xRay: Boolean): String =
        getStartUrl(userId, desktopMode, darkMode, xRay)

    /**
     * [url] without its account ("u"), so the page shows its account chooser.
     */
    fun buildAccountChooserUrl(url: String, darkMode: Boolean, desktopMode: Boolean, xRay: Boolean, removeUParam: Boolean): String =
        buildUrl(url, desktopMode, darkMode, xRay, removeUParam)

    fun forwardJsAction(keyedHandler: KeyedHandler) {
        jsActionSubject.onNext(keyedHandler)
    }

    companion object {
        /** Queues a script for the page, as the upload progress listener calls it. */
        @JvmStatic
        fun runCommand(model: WebViewModel, command: KeyedHandler) = model.forwardJsAction(command)
    }

    fun onFileUploadError(
        appFileId: String,
        fileUploadError: String,
    ) {
        // Only these two errors drop the file from both maps. Every error, including these, is
        // still passed on to the page.
        if (fileUploadError in listOf("fileNotFound", "userNotFound")) {
            uploadErrorFiles.remove(appFileId)
            uploadedFiles[appFileId]?.cleanUp()
            uploadedFiles.remove(appFileId)
        }

        val args = Action.FileDidError.Args(appFileId, fileUploadError)
        val moshi = ServiceLocator.appComponent().moshiProvider().get()
        val adapter = moshi.adapter(Action.FileDidError.Args::class.java)
        val json = adapter.toJson(args)
        val action = "FM.doAction('fileDidError', $json);"

        jsActionSubject.onNext(
            KeyedHandler(action, KeyedHandler.defaultCallback),
        )
    }

    fun logError(exception: Exception) = AppLogger.logError(Extensions.logTag(this), "Upload failed", exception)
}
