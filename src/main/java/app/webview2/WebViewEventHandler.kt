/*
 * Runs one of many activity callbacks against a WebViewActivity, picked by the integer given at
 * construction. Each call receives one untyped argument and casts it to the type its branch
 * expects. Most odd-numbered branches from 13 up to 27, plus a few others, only log a Throwable
 * tagged with the JavaScript callback that failed. The other branches do one of three things:
 * start screens or system settings, push JavaScript into the page through the view model or the
 * web view client, or track visited URLs for compose state and the saved start URL. Every branch
 * reads or writes shared state on the activity, its view model or the repository preferences.
 */
package app.webview2

import android.app.AlertDialog
import android.content.DialogInterface
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.JsResult
import android.webkit.ValueCallback
import com.syredor.jmap.models.core.UserId

import com.syredor.app.R
import com.syredor.app.ui.renvenor.RenveNorActivity
import com.syredor.app.ui.errorstate.ErrorStateActivity
import com.syredor.app.ui.settings.SyredorPreferenceActivity
import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.AbortUpload
import com.syredor.app.ui.webview.javascript.Action
import com.syredor.app.ui.webview.javascript.Blob
import com.syredor.app.ui.webview.javascript.Global
import com.syredor.app.ui.webview.javascript.GoExternalLogin
import com.syredor.app.ui.webview.javascript.SafeAreaInsets
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.email.EmailId
import com.squareup.moshi.Moshi

import app.account.ComposeState
import appcontext.AppInstance
import app.bridge.InsetsFormatter
import app.bridge.KeyedHandler
import app.endpoints.EndpointKeys
import errorstyle.ErrorStateStyle
import app.network.AppLogger
import app.network.PlayServicesStatus
import app.network.ErrorInJavascriptCallback
import app.network.LogLevel
import app.network.NavigatingTo
import app.lock2.IntentUtils
import app.util3.AppUtils
import app.alerts.AlertType
import com.google.android.gms.common.GoogleApiAvailability
import androidx.core.view.ViewCompat
import app.webview3.UrlCategory

import java.util.Optional

import kotlin.jvm.optionals.getOrNull

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import util.Extensions

// eventId selects which of the activity's callbacks this instance runs.
class WebViewEventHandler(val activity: WebViewActivity, val eventId: Int) : Function1<Any?, Unit> {

    /**
     * The meaning of param1 depends on eventId. A value of the wrong runtime type makes the
     * branch's cast throw ClassCastException. For generic targets such as List<String> or Pair,
     * only the raw class is checked at the cast.
     */
    override fun invoke(param1: Any?) {
        when (eventId) {
            0 -> {
                val current = activity
                val viewModel = current.viewModel
                // The flag is read and then cleared before acting, so the cancel-and-pause work
                // runs once per true-to-false change. Repeated calls do nothing until isPageLoaded
                // is set true again. If webView is null, the safe calls skip both steps.
                val loaded = viewModel.isPageLoaded
                viewModel.isPageLoaded = false
                if (loaded) {
                    current.webView?.removeCallbacks(current.hideContentRunnable)
                    current.webView?.pauseTimers()
                }
            }
            1 -> {
                param1 as Throwable
                val current = activity
                // The error-logging branches are 1, 27 and the else branch; they use logError with
                // a fixed message. The others use logException with an ErrorInJavascriptCallback
                // that names the failing callback.
                AppLogger.logError(Extensions.logTag(current), "Error in composeDidComplete", param1)
            }
            2 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("didLogin"), Extensions.logTag(current), param1)
            }
            3 -> {
                param1 as List<String>
                val webview2 = activity.viewModel
                // Duplicates are removed before wrapping, so ["a", "a", "b"] becomes two EmailIds.
                // Elements are only checked as String inside the map lambda. An empty list is
                // passed on as an empty collection.
                val iterable = param1.distinct()
                val collection = iterable.map { emailId -> EmailId(emailId) }
                val excluded = collection
                webview2.repository.dismissNotifications(excluded)
            }
            4 -> {
                val floatValue = param1 as Float
                val viewModel = activity.viewModel
                // A keyboard height above zero sends keyboardDidShow with the height and two zero
                // arguments. Zero or a negative value sends keyboardWillHide with empty args
                // instead. For example, 300f yields "FM.doAction('keyboardDidShow', <json>);".
                if (floatValue > 0.0f) {
                    val shown = Action.KeyboardDidShow.Args(floatValue, 0, 0)
                    val json = (AppInstance.application().moshiProvider().get() as Moshi).adapter(Action.KeyboardDidShow.Args::class.java).toJson(shown)
                    viewModel.jsActionSubject.onNext(KeyedHandler("FM.doAction('keyboardDidShow', $json);", KeyedHandler.defaultCallback))
                } else {
                    val emptyHiddenObj = Action.EmptyArgs()
                    val json = (AppInstance.application().moshiProvider().get() as Moshi).adapter(Action.EmptyArgs::class.java).toJson(emptyHiddenObj)
                    viewModel.jsActionSubject.onNext(KeyedHandler("FM.doAction('keyboardWillHide', $json);", KeyedHandler.defaultCallback))
                }
            }
            5 -> {
                val current = activity
                AppLogger.logInfo(Extensions.logTag(current), "pausing app")
                // A MAIN intent with the HOME category and NEW_TASK brings up the launcher, which
                // puts this app in the background. skipNextLock is set before the launch, as in
                // the other branches that leave the activity.
                val homeIntent = Intent("android.intent.action.MAIN")
                homeIntent.addCategory("android.intent.category.HOME")
                homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                current.skipNextLock = true
                IntentUtils.startActivity(current, homeIntent)
            }
            6 -> {
                param1 as KeyedHandler
                val webViewClient = activity.webViewClient
                val jsCode = param1.key
                val handler = param1.handler
                AppLogger.logInfo("c", "Evaluate JS: " + jsCode)
                // The pair is queued before jsReadySubject is signalled, so whatever reacts to the
                // signal finds the new entry in jsQueue. The full JavaScript source is written to
                // the info log above.
                webViewClient.jsQueue.offer(jsCode to handler)
                webViewClient.jsReadySubject.onNext(Unit)
            }
            7 -> {
                param1 as PlayServicesStatus
                val current = activity
                // getErrorResolutionIntent returns null when the status code has no resolution. In
                // that case the dialog gets only a dismiss button. FLAG_IMMUTABLE is required for
                // PendingIntents on recent Android versions. FLAG_UPDATE_CURRENT refreshes an
                // existing PendingIntent with request code 0.
                val googlePlayIntent = GoogleApiAvailability.getInstance().getErrorResolutionIntent(current, param1.code, null)
                val googlePlayPendingIntent = googlePlayIntent?.let { PendingIntent.getActivity(current, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT) }
                val googlePlayServicesText = current.getString(R.string.google_play_services_dialog_body, current.getString(R.string.app_name))
                val builder = AlertDialog.Builder(current).setTitle(R.string.google_play_services_dialog_title).setMessage(googlePlayServicesText)
                if (googlePlayPendingIntent != null) {
                    builder.setPositiveButton(R.string.google_play_services_dialog_button) { _, _ -> googlePlayPendingIntent.send() }
                    builder.setNeutralButton(R.string.cancel) { dialog, _ -> dialog.dismiss() }
                } else {
                    builder.setPositiveButton(R.string.dismiss) { dialog, _ -> dialog.dismiss() }
                }
                builder.show()
            }
            8 -> {
                val current = activity
                // Despite its name, userId holds the ErrorStateActivity intent. It carries a
                // default ErrorStateStyle under the "error style" extra.
                val userId = Intent(current, ErrorStateActivity::class.java)
                val style = ErrorStateStyle()
                userId.putExtra("error style", style)
                current.skipNextLock = true
                IntentUtils.startActivity(current, userId)
            }
            9 -> {
                param1 as Unit
                val current = activity
                // Both the view and the root insets come from content_view. When getSystemInsets
                // returns null, nothing is sent to the page.
                val insets = current.getSystemInsets(current.findViewById<View>(R.id.content_view), ViewCompat.getRootWindowInsets(current.findViewById<View>(R.id.content_view)))
                if (insets != null) {
                    val density = AppUtils.getScaledDensity(AppInstance.application().resources.displayMetrics)
                    // Each side is converted with the scaled display density and cast to String.
                    // The order passed to SafeAreaInsets is top, right, bottom, left.
                    val formatter = InsetsFormatter(density, 1)
                    val insetsFormatted = SafeAreaInsets(
                        formatter.invoke(insets.top) as String,
                        formatter.invoke(insets.right) as String,
                        formatter.invoke(insets.bottom) as String,
                        formatter.invoke(insets.left) as String
                    )
                    val payload = Global.FMNative.Payload(insetsFormatted)
                    val viewModel = current.viewModel
                    val json = (AppInstance.application().moshiProvider().get() as Moshi).adapter(Global.FMNative.Payload::class.java).toJson(payload)
                    // This branch assigns a global "FMNative = <json>;" through forwardJsAction,
                    // not through jsActionSubject as the keyboard branch does.
                    viewModel.forwardJsAction(KeyedHandler("FMNative = $json;", KeyedHandler.defaultCallback))
                }
            }
            10 -> {
                param1 as ValueCallback<Array<Uri>>
                val current = activity
                current.fileChooserCallback = param1
                current.filePickerLauncher.launch(arrayOf("*/*"))
            }
            11 -> {
                param1 as Pair<JsResult, String>
                val current = activity
                // The JsResult must be settled to unblock the page. OK confirms it, Cancel cancels
                // it, and dismissing the dialog any other way also cancels it.
                AlertDialog.Builder(current).setTitle(R.string.app_name).setMessage(param1.second).setPositiveButton(android.R.string.ok) { _, _ -> param1.first.confirm() }.setNegativeButton(android.R.string.cancel) { _, _ -> param1.first.cancel() }.setOnDismissListener { param1.first.cancel() }.show()
            }
            12 -> {
                val repository = activity.viewModel.repository
                // Logout runs only when a current user exists; otherwise this branch does nothing.
                val currentUserId = repository.preferences.currentUserOrNull
                if (currentUserId != null) {
                    repository.logOutUser.logOut(currentUserId)
                }
            }
            13 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("updateNotifications(DismissEmailIDs)"), Extensions.logTag(current), param1)
            }
            14 -> {
                param1 as Blob
                val current = activity
                val goViewBlobIntent = Intent(current, RenveNorActivity::class.java)
                // The Blob is handed to RenveNorActivity as the "blob" extra. skipNextLock is set
                // before leaving, as in branches 5 and 8.
                goViewBlobIntent.putExtra("blob", param1)
                current.skipNextLock = true
                IntentUtils.startActivity(current, goViewBlobIntent)
            }
            15 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("goViewBlob"), Extensions.logTag(current), param1)
            }
            16 -> {
                param1 as Optional<String>
                val calendarAlert: AlertType?
                val current = activity
                val alertType = param1.getOrNull()
                // An empty Optional, or any string other than "mail" or "calendar", leaves
                // calendarAlert null. That case opens the app-wide notification settings instead
                // of a single channel's settings.
                calendarAlert = when (alertType) {
                    "mail" -> AlertType.EMAIL
                    "calendar" -> AlertType.CALENDAR
                    else -> null
                }
                val user = current.preferenceStore.get().currentUserOrNull
                if (user == null) {
                    AppLogger.logInfo(Extensions.logTag(current), "Failed starting notification settings: User is null")
                } else {
                    val notificationSettingsIntent = if (calendarAlert != null) {
                        // The channel ID is the user's raw value and the alert's channelId joined
                        // by a dot. For example, raw value "u1" with CALENDAR gives "u1." followed
                        // by CALENDAR's channelId.
                        Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.CHANNEL_ID", "${user.rawValue}.${calendarAlert.channelId}")
                    } else {
                        Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                    }
                    // The package extra is added to both intent variants, since the system
                    // settings screen needs it to pick the app.
                    notificationSettingsIntent.putExtra("android.provider.extra.APP_PACKAGE", current.getPackageName())
                    IntentUtils.startActivity(current, notificationSettingsIntent)
                }
            }
            17 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("showNotificationSettings"), Extensions.logTag(current), param1)
            }
            18 -> {
                val current = activity
                val userId = current.preferenceStore.get().currentUserOrNull
                if (userId != null) {
                    val deviceSettingsIntent = Intent(current, SyredorPreferenceActivity::class.java)
                    // Screen 1 and the raw user ID tell the preference screen what to show. The
                    // intent is launched through deviceSettingsResult so that the activity
                    // receives a result when the screen closes.
                    deviceSettingsIntent.putExtra("EXTRA_SCREEN", 1)
                    deviceSettingsIntent.putExtra("EXTRA_USER_ID", userId.rawValue)
                    val launcher = current.deviceSettingsResult
                    current.skipNextLock = true
                    launcher.launch(deviceSettingsIntent)
                } else {
                    AppLogger.logInfo(Extensions.logTag(current), "Failed starting device settings: User is null")
                }
            }
            19 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("showDeviceSettings"), Extensions.logTag(current), param1)
            }
            20 -> {
                val current = activity
                val appSettingsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                // A "package:" URI built from this app's package name opens this app's details
                // page in system settings.
                appSettingsIntent.setData(Uri.parse("package:" + current.getPackageName()))
                IntentUtils.startActivity(current, appSettingsIntent)
            }
            21 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("showSystemSettings"), Extensions.logTag(current), param1)
            }
            22 -> {
                val urlString = param1 as String
                val webViewClient = activity.webViewClient
                val viewModel = webViewClient.viewModel
                val userRepository = viewModel.repository
                // Visits are handled in one of two modes. While a compose flow is tracked
                // (loadingState is not NONE), the branch updates compose state. Otherwise it may
                // store the URL for later use.
                val urlCategory = viewModel.classifyUrl(urlString)
                AppLogger.logInfo("e", "in pageVisited: url=" + urlString + " url type " + urlCategory)
                val loadingState = viewModel.loadingState
                val didLoad = loadingState.value
                if (didLoad != ComposeState.NONE) {
                    // Any web-app URL containing "/compose" anywhere counts as the compose screen
                    // being visible.
                    val composeScreenVisible = urlCategory == UrlCategory.WEB_APP && urlString.contains("/compose")
                    AppLogger.logInfo("e", "in sharing intent, compose screen visible: " + composeScreenVisible)
                    // Only two transitions happen: WAITING to ACTIVE when compose appears, and
                    // ACTIVE to NONE (plus a refresh) when it is left. Every other combination
                    // leaves the state unchanged.
                    if (didLoad == ComposeState.WAITING && composeScreenVisible) {
                        AppLogger.logInfo("e", "compose screen is up, now watching for close")
                        userRepository.state.accept(ComposeState.ACTIVE)
                    } else if (didLoad == ComposeState.ACTIVE && !composeScreenVisible) {
                        AppLogger.logInfo("e", "left compose screen, moving to background")
                        userRepository.state.accept(ComposeState.NONE)
                        viewModel.refreshSubject.onNext(Unit)
                    }
                } else {
                    // Remember the visited web app URL, but only for the user it belongs to.
                    val webApp = viewModel.classifyUrl(urlString) == UrlCategory.WEB_APP
                    if (webApp) {
                        val baseUrl = EndpointKeys.toBaseUrl(userRepository.preferences.activeEndpoint)
                        // URLs under the active endpoint's "/login" path are not stored.
                        val isLoginPage = urlString.startsWith(baseUrl + "/login")
                        if (!isLoginPage) {
                            val query = urlString.toHttpUrlOrNull()?.queryParameter("u")
                            if (query != null) {
                                val preferences = userRepository.preferences
                                // The session store used here belongs to the current user, and the
                                // URL is written into it only after the u check below.
                                val credentialStore = preferences.getSession(preferences.currentUserOrNull ?: UserId("")).accountSession
                                val credentials = credentialStore.credentials()
                                val authenticated = credentials as? Credentials.Authenticated
                                // The URL is parsed again and its "u" parameter compared with the
                                // authenticated uParam. For example, "...?u=abc" is saved only
                                // when uParam.rawValue is "abc". Credentials that are not
                                // Authenticated leave authenticated null, so the URL is logged as
                                // belonging to the wrong user.
                                val uParamMatch = authenticated != null && urlString.toHttpUrlOrNull()?.queryParameter("u") == authenticated.uParam.rawValue
                                if (uParamMatch) {
                                    val editor = credentialStore.edit()
                                    editor.putString("url", urlString)
                                    // apply() writes asynchronously. The start URL is read back
                                    // from the same session store.
                                    editor.apply()
                                } else {
                                    AppLogger.logInfo(Extensions.logTag(credentialStore), "Attempting to save url for wrong user(url=" + urlString + ", u=" + authenticated?.uParam + ")")
                                }
                                // This NavigatingTo event is logged whenever the u parameter is
                                // present, whether or not the URL was saved.
                                val attemptingToSaveInWrong = NavigatingTo(urlString)
                                val logLevel = LogLevel.INFO
                                AppLogger.logEvent(attemptingToSaveInWrong, logLevel, Extensions.logTag(userRepository), null)
                            }
                        }
                    }
                }
                // Every visited URL is logged here, in both modes.
                AppLogger.logInfo("c", urlString)
            }
            23 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("didLogout"), Extensions.logTag(current), param1)
            }
            24 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("urlStateChange"), Extensions.logTag(current), param1)
            }
            25 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logException(ErrorInJavascriptCallback("uploadFile"), Extensions.logTag(current), param1)
            }
            26 -> {
                param1 as AbortUpload
                val viewModel = activity.viewModel
                // An appFileId with no entry in uploadErrorFiles yields null, and the safe call
                // skips the cancel.
                val progressRequestBody = viewModel.uploadErrorFiles[param1.appFileId]
                progressRequestBody?.cancel()
            }
            27 -> {
                param1 as Throwable
                val current = activity
                AppLogger.logError(Extensions.logTag(current), "Error cancelling upload", param1)
            }
            28 -> {
                param1 as GoExternalLogin
                val current = activity
                val url = param1.url
                // webauthnAborted is set before openUrl hands the login URL to the web view client
                // with true as the second argument.
                current.webauthnAborted = true
                current.webViewClient.openUrl(url, true)
            }
            else -> {
                // Any eventId outside 0 to 28 reaches this branch and is treated as a failed
                // external login, which needs a Throwable.
                param1 as Throwable
                val current = activity
                AppLogger.logError(Extensions.logTag(current), "Error in external login", param1)
            }
        }
    }

}
