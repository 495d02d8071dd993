/*
 * Relays web page events out of the WebChromeClient callbacks as RxJava streams. File chooser
 * requests and JavaScript confirm dialogs are pushed into subjects and exposed read-only through
 * hide(), while console output is only logged. Because PublishSubject does not replay, any event
 * emitted before a subscriber attaches is lost.
 */
package app.webview2

import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.network.AppLogger
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlin.Pair

class WebViewChromeClient : WebChromeClient() {
    val fileChooserSubject: PublishSubject<ValueCallback<Array<Uri>>> = PublishSubject.create()
    val fileChooserEvents: Observable<ValueCallback<Array<Uri>>> = fileChooserSubject.hide()
    val jsConfirmSubject: PublishSubject<Pair<JsResult, String>> = PublishSubject.create()
    val jsConfirmEvents: Observable<Pair<JsResult, String>> = jsConfirmSubject.hide()

    override fun onShowFileChooser(view: WebView, uploadFileCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        AppLogger.logInfo("a", "in onShowFileChooser")
        // Returning true tells WebView that the app owns this request, so a subscriber must
        // eventually call uploadFileCallback, even with an empty result.
        fileChooserSubject.onNext(uploadFileCallback)
        return true
    }

    override fun onConsoleMessage(message: String, lineNumber: Int, sourceID: String) {
        AppLogger.logInfo("a", "WebView console: $message [$sourceID:$lineNumber]")
    }

    /**
     * Returning true marks the console message as handled by this client.
     */
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val message = consoleMessage.message()
        val sourceId = consoleMessage.sourceId()
        val lineNumber = consoleMessage.lineNumber()
        AppLogger.logInfo("a", "WebView console: $message [$sourceId:$lineNumber]")
        return true
    }

    override fun onJsConfirm(view: WebView, url: String, message: String, result: JsResult): Boolean {
        // Returning true suppresses WebView's default dialog, so the subscriber must call confirm
        // or cancel on the JsResult, or the page's confirm call never returns.
        jsConfirmSubject.onNext(Pair(result, message))
        return true
    }
}
