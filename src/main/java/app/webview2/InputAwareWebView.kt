/*
 * Extends WebView so that content from the keyboard can reach the page. Each new input connection
 * advertises MIME types on its editor info and is wrapped when the view has registered
 * receive-content types.
 */
package app.webview2

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.webkit.WebView
import androidx.core.view.ViewCompat
import androidx.core.view.inputmethod.InputConnectionCompat

/** WebView whose input connection accepts content of the supported MIME types from the keyboard. */
class InputAwareWebView(context: Context) : WebView(context) {
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection? {
        val superInputConnection = super.onCreateInputConnection(outAttrs)
        // With no base connection or no attributes there is nothing to configure, so null is
        // returned.
        if (superInputConnection == null || outAttrs == null) {
            return null
        }

        val outputString = ImagePasteHandler.acceptedMimeTypes

        outAttrs.contentMimeTypes = outputString

        // Types the view declares itself replace ImagePasteHandler's list. When there are none,
        // that list stays in outAttrs but the plain connection is returned without a wrapper.
        val contentTypes = ViewCompat.getOnReceiveContentMimeTypes(this)
        if (contentTypes != null) {
            outAttrs.contentMimeTypes = contentTypes

            // Wrap the inputConnection to support receiving content
            return InputConnectionCompat.createWrapper(this, superInputConnection, outAttrs)
        } else {
            return superInputConnection
        }
    }
}
