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
        // The prefix test reads mailtoLink, but address supplies the value. "mailto:" is prepended
        // only when mailtoLink lacks it.
        val mailToLink = if (mailtoLink.startsWith("mailto:")) {
            MailToLink(mailto = address)
        } else {
            MailToLink(mailto = "mailto:" + address)
        }
        activity.viewModel.openCompose(mailToLink, false)
        return true
    }
}
