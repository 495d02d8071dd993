/*
 * Receives calls from the page in a web view and turns most of them into events on Rx subjects,
 * which the rest of the app observes through read-only streams. Simple calls log and emit
 * directly. Calls carrying JSON are wrapped in a WebAppCall or ThunkAction and run through
 * runSafely, which logs any Exception instead of letting it reach the page. Every subject is a
 * PublishSubject, so a value emitted while nothing is subscribed is dropped and never replayed.
 * Consumers must therefore subscribe before the page calls in.
 */
package app.bridge

import android.webkit.JavascriptInterface
import app.di.MoshiProvider
import io.reactivex.rxjava3.subjects.PublishSubject as EventSubject
import io.reactivex.rxjava3.subjects.PublishSubject as StateSubject
import app.network.AppLogger
import app.network.ErrorInJavascriptCallback
import app.di.ServiceLocator
import com.syredor.app.ui.webview.javascript.ShowNotificationSettings
import com.squareup.moshi.Moshi
import java.util.Optional
import util.Extensions

/**
 * Runs methodCall and discards its result. An Exception is logged under methodName with this
 * interface's tag and then swallowed, while an Error still propagates.
 */
private fun runSafely(uParam: WebAppInterface, methodName: String, methodCall: () -> Any?) {
    try {
        methodCall()
    } catch (e: Exception) {
        AppLogger.logException(ErrorInJavascriptCallback(methodName), Extensions.logTag(uParam), e)
    }
}

/**
 * Javascript interface exposed to the web view.
 * All methods marked with @JavascriptInterface can be called from the page.
 */
class WebAppInterface(val moshi: MoshiProvider) {
    /**
     * EventSubject and StateSubject are both aliases of PublishSubject, so they behave the same
     * and neither keeps a last value for late subscribers.
     */
    val loginEvents = EventSubject.create<Any>()
    val logoutEvents = EventSubject.create<Unit>()
    val uploadEvents = EventSubject.create<Any>()
    val pushEvents = EventSubject.create<Any>()
    /**
     * An empty Optional means no specific channel was requested.
     */
    val notificationSettingsEvents = StateSubject.create<Optional<Any>>()
    val deviceSettingsEvents = StateSubject.create<Unit>()
    val updateEvents = EventSubject.create<Any>()
    val fileEvents = StateSubject.create<Any>()
    val urlEvents = StateSubject.create<String>()
    val storageEvents = StateSubject.create<Any>()
    val printRequests = StateSubject.create<Unit>()
    val hapticRequests = StateSubject.create<Unit>()
    val storageChecks = StateSubject.create<Unit>()
    val pushConfigRequests = StateSubject.create<Unit>()
    val systemSettingsRequests = StateSubject.create<Unit>()
    val blobEvents = StateSubject.create<Any>()
    val composeFinished = StateSubject.create<Unit>()


    /**
     * hide exposes each subject as a plain Observable, so subscribers cannot push values into it.
     */
    val loginStream = loginEvents.hide()
    val logoutStream = logoutEvents.hide()
    val uploadStream = uploadEvents.hide()
    val pushStream = pushEvents.hide()
    val notificationSettingsStream = notificationSettingsEvents.hide()
    val deviceSettingsStream = deviceSettingsEvents.hide()
    val updateStream = updateEvents.hide()
    val fileStream = fileEvents.hide()
    val urlStream = urlEvents.hide()
    val storageStream = storageEvents.hide()
    val printStream = printRequests.hide()
    val hapticStream = hapticRequests.hide()
    val storageCheckStream = storageChecks.hide()
    val pushConfigStream = pushConfigRequests.hide()
    val systemSettingsStream = systemSettingsRequests.hide()
    val blobStream = blobEvents.hide()
    val composeStream = composeFinished.hide()

    /**
     * The names the main screen subscribes by, each the stream of one page call: didLogin,
     * urlStateChange, didLogout, showNotificationSettings, showDeviceSettings, goSystemSettings,
     * goViewBlob, updateNotifications, uploadFile, composeDidFinish, print, goExternalLogin,
     * abortUpload, setAppearance, checkAppStorage, hapticTap and getPushConfig, in that order.
     */
    val activityResultEvents = loginStream
    /**
     * Each alias is the same object as the stream it names, so subscribing through either name
     * sees identical events.
     */
    val contextMenuEvents = urlStream
    val configuratorEvents = notificationSettingsStream
    val clearCacheEvents = deviceSettingsStream
    val switchConfiguratorEvents = systemSettingsStream
    val importConfiguratorEvents = blobStream
    val ajaxResumeEvents = updateStream
    val uploadFileEvents = uploadStream
    val composerDismissEvents = composeStream
    val printEvents = printStream
    val openUrlEvents = pushStream
    val shareEvents = fileStream
    val themeEvents = storageStream
    val statusBarEvents = storageCheckStream
    val hapticEvents = hapticStream
    val readyEvents = pushConfigStream

    // <editor-fold desc="Methods">
    @JavascriptInterface
    fun didLogin(data: String) {
        // The WebAppCall kinds are 0 to 7, one per JSON-taking method. The logged name here leaves
        // the data out.
        runSafely(this, "didLogin(<data redacted>)", WebAppCall(this, data, 0))
    }

    @JavascriptInterface
    fun didLogout(userId: String) {
        // The user id is only logged, and the emitted logout event carries no payload.
        AppLogger.logInfo(Extensions.logTag(this), "JS didLogout() -> uParam: $userId")
        logoutEvents.onNext(Unit)
    }

    /**
     * Returned to the page as a constant, without consulting any state.
     */
    @JavascriptInterface
    fun keyboardStyle(): String = "overlap"

    @JavascriptInterface
    fun showNotificationSettings() {
        AppLogger.logInfo(Extensions.logTag(this), "JS showNotificationSettings()")
        notificationSettingsEvents.onNext(Optional.empty())
    }

    @JavascriptInterface
    fun showNotificationSettings(data: String) {
        val methodName = "showNotificationSettings($data)"
        try {
            AppLogger.logInfo(Extensions.logTag(this), "JS showNotificationSettings() -> $data")
            // A JSON null decodes to null, and the elvis then returns without emitting anything.
            val settings = (moshi.get() as Moshi).adapter(ShowNotificationSettings::class.java).fromJson(data)
                ?: return
            // A missing channel also yields an empty Optional, the same as the no-argument
            // overload.
            notificationSettingsEvents.onNext(Optional.ofNullable(settings.channel))
        } catch (e: Exception) {
            // On a parse failure the generic settings event is still emitted, and the error is
            // logged afterwards.
            showNotificationSettings()
            AppLogger.logException(ErrorInJavascriptCallback(methodName), Extensions.logTag(this), e)
        }
    }

    @JavascriptInterface
    fun showDeviceSettings(data: String) {
        AppLogger.logInfo(Extensions.logTag(this), "JS showDeviceSettings()")
        // data is ignored, and every call emits the same Unit event.
        deviceSettingsEvents.onNext(Unit)
    }

    @JavascriptInterface
    fun getPushConfig(data: String) {
        // data is ignored, so this has the same effect as the no-argument overload.
        getPushConfig()
    }

    @JavascriptInterface
    fun getPushConfig() {
        pushConfigRequests.onNext(Unit)
    }

    @JavascriptInterface
    fun supportsMultiUser(): Boolean = true

    @JavascriptInterface
    fun setUserPreference(data: String) {
        // The application context is what ThunkAction's kind-0 branch uses to open the per-user
        // SharedPreferences file.
        val applicationContext = ServiceLocator.application().applicationContext
        // This resolves to the (target, value, extra, kind) constructor: this is the target, data
        // the value and the context the extra, while kind 0 selects the preference write.
        runSafely(this, "setUserPreference", ThunkAction(this, data, applicationContext, 0))
    }

    @JavascriptInterface
    fun goExternalLogin(data: String) {
        runSafely(this, "goExternalLogin($data)", WebAppCall(this, data, 4))
    }

    @JavascriptInterface
    fun goSystemSettings() {
        systemSettingsRequests.onNext(Unit)
    }

    @JavascriptInterface
    fun goSystemSettings(data: String) {
        // data is ignored and the call is forwarded unchanged.
        goSystemSettings()
    }

    @JavascriptInterface
    fun goViewBlob(data: String) {
        runSafely(this, "goViewBlob($data)", WebAppCall(this, data, 5))
    }

    @JavascriptInterface
    fun hapticTap(data: String) {
        try {
            AppLogger.logInfo(Extensions.logTag(this), "JS hapticTap()")
            // Same logging as runSafely, written inline. Any Exception raised while emitting is
            // logged under hapticTap.
            hapticRequests.onNext(Unit)
        } catch (e: Exception) {
            AppLogger.logException(ErrorInJavascriptCallback("hapticTap"), Extensions.logTag(this), e)
        }
    }

    @JavascriptInterface
    fun abortUpload(data: String) {
        runSafely(this, "abortUpload($data", WebAppCall(this, data, 6))
    }

    @JavascriptInterface
    fun uploadFile(data: String) {
        runSafely(this, "uploadFile($data)", WebAppCall(this, data, 3))
    }

    @JavascriptInterface
    fun updateNotifications(data: String) {
        runSafely(this, "updateNotifications($data)", WebAppCall(this, data, 2))
    }

    @JavascriptInterface
    fun composeDidFinish() {
        AppLogger.logInfo(Extensions.logTag(this), "JS composeDidFinish()")
        // No catch surrounds this emit, unlike print and checkAppStorage.
        composeFinished.onNext(Unit)
    }

    @JavascriptInterface
    fun urlStateChange(data: String) {
        runSafely(this, "urlStateChange($data)", WebAppCall(this, data, 1))
    }

    @JavascriptInterface
    fun setAppearance(data: String) {
        // methodName leaves out data, so the appearance payload is not logged on failure.
        runSafely(this, "setAppearance", WebAppCall(this, data, 7))
    }

    @JavascriptInterface
    fun print() {
        try {
            AppLogger.logInfo(Extensions.logTag(this), "JS print()")
            // Same inline logging as hapticTap, so an Exception raised while emitting is logged
            // under print.
            printRequests.onNext(Unit)
        } catch (e: Exception) {
            AppLogger.logException(ErrorInJavascriptCallback("print"), Extensions.logTag(this), e)
        }
    }

    @JavascriptInterface
    fun checkAppStorage() {
        try {
            AppLogger.logInfo(Extensions.logTag(this), "JS checkAppStorage()")
            // An Exception raised while emitting is logged under checkAppStorage rather than
            // passed back to the page.
            storageChecks.onNext(Unit)
        } catch (e: Exception) {
            AppLogger.logException(ErrorInJavascriptCallback("checkAppStorage"), Extensions.logTag(this), e)
        }
    }

    // </editor-fold>
}
