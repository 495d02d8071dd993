/*
 * Performs one context-menu action on a link value, chosen by the action code. Code 0 asks the
 * view model to load the value, 4 opens the dialer and 5 opens SMS. Every other code copies the
 * value to the clipboard under a label that matches its kind, with phone number as the fallback
 * label.
 */
package app.webview2

import android.content.Intent
import android.net.Uri
import android.view.MenuItem
import app.lock2.IntentUtils
import com.syredor.app.R
import com.syredor.app.ui.webview.WebViewActivity

class LinkMenuItemListener(
    private val activity: WebViewActivity,
    private val value: String,
    private val action: Int
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val clipboardLabel: String
        when (action) {
            0 -> {
                activity.webViewClient.viewModel.requestUrlLoad(value)
                return true
            }
            1 ->
                clipboardLabel = activity.getString(R.string.clipboard_label_email_address)
            2 ->
                clipboardLabel = activity.getString(R.string.clipboard_label_coordinates)
            3 ->
                clipboardLabel = activity.getString(R.string.clipboard_label_link)
            4 -> {
                // substringAfter keeps the text after the first colon, so "tel:123" dials 123, and
                // a value without a colon is used whole; the SMS branch below works the same way.
                IntentUtils.launchIntent(this.activity, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.value.substringAfter(':'))))
                return true
            }
            5 -> {
                IntentUtils.launchIntent(this.activity, Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + this.value.substringAfter(':'))))
                return true
            }
            else ->
                clipboardLabel = activity.getString(R.string.clipboard_label_phone_number)
        }
        // Only coordinates lose their geo: prefix and phone numbers their tel: prefix, while email
        // addresses and links are copied unchanged, so "geo:1,2" is copied as "1,2".
        this.activity.copyToClipboard(clipboardLabel, when (action) {
            2 -> this.value.removePrefix("geo:")
            1, 3 -> this.value
            else -> this.value.removePrefix("tel:")
        })
        return true
    }
}
