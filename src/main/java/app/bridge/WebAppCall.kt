/*
 * Bridges one page call into the app. invoke gets Moshi from the owner's provider, logs the call
 * with its raw JSON, and decodes the JSON into the payload class that kind selects. It then pushes
 * that payload, or one field of it, onto the owner's matching event stream. Nothing is returned
 * but Unit.
 */
package app.bridge

import app.network.AppLogger
import com.squareup.moshi.Moshi
import com.syredor.app.ui.webview.javascript.AbortUpload
import com.syredor.app.ui.webview.javascript.Blob
import com.syredor.app.ui.webview.javascript.GoExternalLogin
import com.syredor.app.ui.webview.javascript.NotificationUpdate
import com.syredor.app.ui.webview.javascript.SetAppearance
import com.syredor.app.ui.webview.javascript.UploadFile
import com.syredor.app.ui.webview.javascript.Url
import com.syredor.app.ui.webview.javascript.UserSession
import util.Extensions

/**
 * A page call on [WebAppInterface]: parses [data] with Moshi into the payload of [kind] and emits
 * it on the interface's stream for that call.
 */
class WebAppCall(val owner: WebAppInterface, val data: String, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        // Moshi is fetched from the owner's provider on every invoke rather than held by this
        // object.
        val moshi = owner.moshi.get() as Moshi
        with(owner) {
            when (kind) {
                0 -> {
                    AppLogger.logInfo(Extensions.logTag(this), "JS didLogin()")
                    // requireNotNull turns a JSON null into IllegalArgumentException before
                    // anything is emitted, and malformed JSON already throws inside fromJson. Only
                    // the session field goes out, not the whole UserSession.
                    loginEvents.onNext(requireNotNull(moshi.adapter(UserSession::class.java).fromJson(data)).session)
                }
                1 -> {
                    AppLogger.logInfo(Extensions.logTag(this), "JS urlStateChange() -> $data")
                    // Kinds 0, 1 and 2 emit a single field of the payload. Kinds 3 and up emit the
                    // decoded object itself.
                    urlEvents.onNext(requireNotNull(moshi.adapter(Url::class.java).fromJson(data)).url)
                }
                2 -> {
                    AppLogger.logInfo(Extensions.logTag(this), "JS updateNotifications() -> $data")
                    updateEvents.onNext(requireNotNull(moshi.adapter(NotificationUpdate::class.java).fromJson(data)).dismissEmailIds)
                }
                3 -> {
                    AppLogger.logInfo(Extensions.logTag(this), "JS uploadFile() -> $data")
                    uploadEvents.onNext(requireNotNull(moshi.adapter(UploadFile::class.java).fromJson(data)))
                }
                4 -> {
                    AppLogger.logInfo(Extensions.logTag(this), "JS goExternalLogin() -> $data")
                    pushEvents.onNext(requireNotNull(moshi.adapter(GoExternalLogin::class.java).fromJson(data)))
                }
                5 -> {
                    AppLogger.logInfo(Extensions.logTag(this), "JS goViewBlob() -> $data")
                    blobEvents.onNext(requireNotNull(moshi.adapter(Blob::class.java).fromJson(data)))
                }
                6 -> {
                    AppLogger.logInfo(Extensions.logTag(this), "JS abortUpload() -> $data")
                    fileEvents.onNext(requireNotNull(moshi.adapter(AbortUpload::class.java).fromJson(data)))
                }
                else -> {
                    // Every kind above 6 lands here, so an unknown kind is decoded as
                    // SetAppearance.
                    AppLogger.logInfo(Extensions.logTag(this), "JS setAppearance() -> $data")
                    storageEvents.onNext(requireNotNull(moshi.adapter(SetAppearance::class.java).fromJson(data)))
                }
            }
        }
        // The emitted value is not handed back; callers only ever get Unit.
        return Unit
    }
}
