/*
 * Runs one of several web view activity actions, chosen by the kind given at construction,
 * whenever it is invoked with a value. Kinds 0, 2, 4, 5, 7 and 9 act on a Unit, a login session or
 * an appearance payload: printing, haptic feedback, storing user cookies after login, starting an
 * app storage task, setting up push configuration and applying appearance. Kinds 1, 3, 6, 8 and
 * any other kind expect a Throwable and only log it with a message naming the failed action. Every
 * call returns Unit.
 */
package app.webview2

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.print.PrintManager
import android.view.HapticFeedbackConstants
import androidx.core.content.ContextCompat

import app.di.ServiceLocator
import app.cookies.CookieUtils
import app.bridge.KeyedHandler
import sessions.SessionCookies
import sessions.submit
import app.coroutine.CoroutineTasks
import app.endpoints.EndpointKeys
import app.jobs.NotificationJob

import com.syredor.app.data.domain.models.Session
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.PushConfig.Error
import com.syredor.app.ui.webview.javascript.SetAppearance
import com.syredor.jmap.models.core.SessionObject


import app.network.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.LogLevel
import logging.ReportedException
import theme.ThemeUtils
import util.Extensions

class WebViewActionHandler(
    @JvmField val activity: WebViewActivity,
    @JvmField val kind: Int
) : Function1<Any?, Any> {

    /**
     * Each branch casts value to the type it expects, so passing the wrong type for the kind
     * throws ClassCastException.
     */
    override fun invoke(value: Any?): Any {
        when (kind) {
            0 -> {
                value as Unit
                val webView = activity.webView
                // The print job is named after the page title, falling back to a fixed name; with
                // no web view nothing is printed.
                val jobName = webView?.title ?: "Syredor App"
                activity.webView?.createPrintDocumentAdapter(jobName)?.let {
                    (activity.getSystemService("print") as PrintManager).print(jobName, it, null)
                }
            }

            1 -> {
                val ex = value as Throwable
                AppLogger.error(Extensions.logTag(activity), "Error in print", ex)
            }

            2 -> {
                value as Unit
                val webView = activity.webView
                // Safe call: no haptic feedback is performed when the web view is null.
                webView?.performHapticFeedback(
                    HapticFeedbackConstants.LONG_PRESS
                )
            }

            3 -> {
                val ex = value as Throwable
                AppLogger.error(Extensions.logTag(activity), "Error in haptic", ex)
            }

            4 -> {
                val loginResult = value as SessionObject
                val viewModel = activity.viewModel
                val session = Session.Companion.fromSessionObject(loginResult)
                AppLogger.info(Extensions.logTag(viewModel), "didLogin(" + session.userId + ")")
                val baseUrl = EndpointKeys.toBaseUrl(viewModel.repository.preferences.activeEndpoint)
                val baseCookies = CookieUtils.getCookie2(baseUrl) ?: ""
                val apiCookies = CookieUtils.getCookie2(session.apiUrl) ?: ""
                AppLogger.info(
                    Extensions.logTag(viewModel),
                    "Base cookies: " + CookieUtils.parseCookies(baseCookies).joinToString(", ") { it.first }
                )
                AppLogger.info(
                    Extensions.logTag(viewModel),
                    "Api cookies: " + CookieUtils.parseCookies(apiCookies).joinToString(", ") { it.first }
                )
                // keep only the cookies whose name carries the user's id
                val userBaseCookies = CookieUtils.parseCookies(baseCookies).filter {
                    // Names match by substring, so with id u1 both a_u1 and u10_x are kept.
                    it.first.contains(loginResult.userId.rawValue)
                }
                val userApiCookies = CookieUtils.parseCookies(apiCookies).filter {
                    it.first.contains(loginResult.userId.rawValue)
                }
                // toMap keeps the last value for a repeated name, so an API cookie overrides a
                // base cookie of the same name; e.g. base a_u1=x and API a_u1=y, c_u1=z give
                // a_u1=y; c_u1=z.
                val cookies = (userBaseCookies + userApiCookies).toMap()
                val entries = ArrayList<String>(cookies.size)
                for ((key, cookie) in cookies) {
                    entries.add(key + "=" + cookie)
                }
                val userCookies: String? = entries.joinToString("; ")
                // An empty or blank join means no cookie matched; this is reported as an error
                // event carrying the user id and both URLs.
                if (userCookies == null || userCookies.isBlank()) {
                    val rawValue = loginResult.userId.rawValue
                    val apiUrl = session.apiUrl
                    val message = "No cookies for $rawValue $baseUrl and $apiUrl"
                    AppLogger.logEvent(ReportedException(message), LogLevel.ERROR, Extensions.logTag(viewModel), null)
                }
                AppLogger.info(Extensions.logTag(viewModel), "User cookies: " + cookies.keys.joinToString(", "))
                if (userCookies != null) {
                    viewModel.sessionUpdates.submit(SessionCookies(session, userCookies))
                    // runBlocking holds the calling thread until the notification job finishes, so
                    // the session below is published only after cookies are submitted and the job
                    // has run.
                    runBlocking { NotificationJob(1, null, 0, null, null, viewModel).run(this) }
                }
                viewModel.sessionSubject.onNext(session)
            }

            5 -> {
                value as Unit
                // The storage task runs on the IO dispatcher in the activity's scope; this call
                // returns without waiting for it.
                activity.scope.launch(Dispatchers.IO) { CoroutineTasks(2, null, activity).execute() }
            }

            6 -> {
                val ex = value as Throwable
                AppLogger.error(Extensions.logTag(activity), "Error in checkAppStorage", ex)
            }

            7 -> {
                value as Unit
                val accountRepo = activity.repository.get()
                // ordinals of the Play Services availability status
                val error =
                    when (accountRepo.getPlayServicesStatus().ordinal) {
                        1 -> "PLAY_SERVICES_MISSING_OR_INVALID"
                        3 -> "PLAY_SERVICES_NEEDS_UPDATE"
                        4 -> "PLAY_SERVICES_DISABLED"
                        5 -> "PLAY_SERVICES_MISSING_OR_INVALID"
                        else -> null
                    }

                // A mapped status sends the error to the page as setPushConfig and skips the
                // permission step entirely.
                if (error != null) {
                    val viewModel = activity.viewModel
                    val errorPayload = Error(error, null)

                    val json = ServiceLocator.appComponent().moshiProvider().get().adapter(
                        Error::class.java
                    ).toJson(errorPayload)
                    viewModel.forwardJsAction(KeyedHandler(
                            "FM.doAction('setPushConfig', $json);",
                            KeyedHandler.defaultCallback
                        )
                    )
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // From API 33 posting notifications needs a runtime permission, so push config
                    // is requested directly only when it is already granted; otherwise the
                    // activity's permission launcher asks the user.
                    val alreadyGranted =
                        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                                PackageManager.PERMISSION_GRANTED
                    if (alreadyGranted) {
                        activity.viewModel.requestPushConfig()
                    } else {
                        activity.notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                } else {
                    // Below API 33 there is no runtime notification permission, so push config is
                    // requested at once.
                    activity.viewModel.requestPushConfig()
                }
            }

            8 -> {
                val ex = value as Throwable
                AppLogger.logError(Extensions.logTag(activity), "Error in getPushConfig", ex)
            }

            9 -> {
                val animations = value as SetAppearance
                AppLogger.logInfo(Extensions.logTag(activity), animations.toString())

                // The stored preferences are passed along with the payload to
                // ThemeUtils.applyDarkMode.
                val panel = activity.preferenceStore.get()
                ThemeUtils.applyDarkMode(activity, panel, animations)
            }

            else -> {
                val ex = value as Throwable
                AppLogger.logError(Extensions.logTag(activity), "Error in setAppearance", ex)
            }
        }
        return Unit
    }
}
