package app.webview2

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import app.inputcompat.ContentReceivingInputConnection
import app.viewcompat.ViewContentSupport
import io.sentry.android.core.internal.gestures.c_2

/** WebView whose input connection accepts content of the supported MIME types from the keyboard. */
class InputAwareWebView(context: Context) : WebView(context) {
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        val superInputConnection = super.onCreateInputConnection(outAttrs)
        // With no base connection or no EditorInfo, no connection is returned at all.
        if (superInputConnection == null || outAttrs == null) {
            return null
        }

        val outputString = MimeTypes.supportedMimeTypes

        // The supported types are set first and are replaced only when the view declares its own
        // receive types.
        outAttrs.contentMimeTypes = outputString

        val contentTypes = ViewContentSupport.getReceiveContentMimeTypes(this)
        if (contentTypes != null) {
            outAttrs.contentMimeTypes = contentTypes

            val commitContentListener = c_2(this, 22)

            // Wrap the inputConnection to support receiving content
            return ContentReceivingInputConnection(superInputConnection, commitContentListener)
        } else {
            // The default types stay in outAttrs even though the plain connection is returned
            // here.
            return superInputConnection
        }
    }
}
