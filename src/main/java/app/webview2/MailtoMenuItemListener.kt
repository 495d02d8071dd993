package app.webview2

import android.view.MenuItem
import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.WebViewActivity

class MailtoMenuItemListener(
    private val mailtoLink: String,
    private val address: String,
    private val activity: WebViewActivity
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The prefix test reads address, which also supplies the value. "mailto:" is prepended
        // only when address lacks it.
        val mailToLink = if (address.startsWith("mailto:")) {
            MailToLink(mailto = address)
        } else {
            MailToLink(mailto = "mailto:" + address)
        }
        activity.viewModel.openCompose(mailToLink, false)
        return true
    }
}
