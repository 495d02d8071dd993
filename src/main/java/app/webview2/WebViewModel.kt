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
import app.files.FileInfo
import app.jobs.NotificationJob
import app.mailto.CreateMailToLinkUseCase
import app.network.AppLogger
import app.network.LogLevel
import app.network.PushTaskLambda
import app.push.cache.GetStartUrlForUserUseCase
import app.push.cache.LogInUseCase
import app.push.cache.RetrieveNotificationDataUseCase

import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.javascript.Action
import com.syredor.jmap.models.core.UserId

import image.squish.SquishTrigger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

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

    val disposables = lazy { da.a_2() }

    var isPageLoaded = false

    val composeRequestSubject = za.b_2.create<Any>()

    val jsActionSubject = za.d_2.create<KeyedHandler>()

    val notificationSubject = za.d_2.create<Any>()

    val fileErrorSubject = za.b_2.create<Any>()

    val loginSubject = za.d_2.create<Any>()

    val composeRequests: ba.l<Any> = composeRequestSubject.hide()
    val notifications: ba.l<Any> = notificationSubject.hide()
    val jsActions: ba.l<KeyedHandler> = jsActionSubject.hide()
    val fileErrors: ba.l<Any> = fileErrorSubject.hide()
    val loginEvents: ba.l<Any> = loginSubject.hide()

    // Files

    val uploadedFiles = mutableMapOf<String, FileInfo>()
    val uploadErrorFiles = mutableMapOf<String, FileInfo>()

    override fun onCleared() {
        resizeFileSheetViewModel.deleteNotificationChannelUseCase.value.cancel()
        disposables.value.d()
    }

    fun getStartUrl(
        userId: UserId?,
        desktopMode: Boolean,
        darkMode: Boolean,
        xRay: Boolean,
    ): String {
        // The given id wins, then the stored current user, then an empty id, so this never fails
        // for lack of a user.
        val userId = userId ?: repository.preferences.getCurrentUserOrNull() ?: UserId("")

        val startUrl = getStartUrlForUserUseCase.buildWebUrl(userId)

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
        if (desktopMode && repository.preferences.requestDesktopSiteEnabled) {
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
            KeyedHandler(action, KeyedHandler.EMPTY_HANDLER),
        )

        if (onSetAppState) repository.composeStateSubject.onNext(ComposeState.WAITING)
    }

    fun onAuthResponse(uri: Uri?) {
        AppLogger.logInfo(io.sentry.config.a_2.I(this), "onAuthResponse(${uri?.scheme})")

        if (uri == null || uri.scheme != "fmappauth") {
            return
        }

        // The scheme-specific part holds the path, followed by the query after '?'.
        val path = uri.schemeSpecificPart
        // For example, a scheme-specific part of "x?y=1" gives "x".
        val data = path.substringBefore('?')
        // For a name that repeats, getQueryParameter returns only its first value.
        val extra: Map<String, String?> = uri.queryParameterNames.associateWith { uri.getQueryParameter(it) }

        AppLogger.logInfo(io.sentry.config.a_2.I(this), "onAuthResponse($data, ${extra.keys})")

        val args = Action.DidExternalLogin.Args(data, extra)
        val moshi = ServiceLocator.appComponent().moshiProvider().get()
        val adapter = moshi.adapter(Action.DidExternalLogin.Args::class.java)
        val json = adapter.toJson(args)

        val action = "FM.doAction('didExternalLogin', $json);"
        jsActionSubject.onNext(
            KeyedHandler(action, KeyedHandler.EMPTY_HANDLER),
        )

        // Blocks the calling thread until the job finishes.
        runBlocking(block = NotificationJob(this, null, 1))
    }

    fun observeRepository() {
        val scheduler = ya.e_2.b
        ha.h_2.b(scheduler, "scheduler is null")
        val source =
            ka.d_2(
                ka.d_2(
                    ka.d_2(ka.b_2(MailboxIdUpdateTask(repository)), scheduler, 0),
                    MailboxIdUpdateTask(repository),
                    2,
                ),
                io.sentry.android.core.internal.gestures.c_2(LambdaDispatcher(repository, 6), 7),
                1,
            )

        // Subscribes on the scheduler; a failure while subscribing is reported and rethrown.
        val observer = da.c_2(2)
        try {
            val parent = ka.c_2(observer, source)
            ga.c_2.e(observer, parent)
            val task = scheduler.c(parent)
            ga.c_2.c(parent.k as da.c_2, task)
        } catch (e: NullPointerException) {
            throw e
        } catch (e: Throwable) {
            a.a_2.K(e)
            y1.c_2.B(e)
            // Every failure here is rethrown as a NullPointerException: one already of that type
            // passes through unchanged, and any other is reported first and then wrapped as the
            // cause.
            val error = NullPointerException("Actually not, but can't pass out an exception otherwise...")
            error.initCause(e)
            throw error
        }

        io.sentry.config.a_2.d(observer, disposables.value)

        // Runs on the IO dispatcher and is cancelled with viewModelScope when the model is
        // cleared.
        viewModelScope.launch(Dispatchers.IO, block = PushTaskLambda(this, null, 2))
    }

    fun forwardJsAction(keyedHandler: KeyedHandler) {
        jsActionSubject.onNext(keyedHandler)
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
            KeyedHandler(action, KeyedHandler.EMPTY_HANDLER),
        )
    }

    fun logError(exception: Exception) = AppLogger.logException(LogLevel.ERROR, io.sentry.config.a_2.I(this), exception)
}
