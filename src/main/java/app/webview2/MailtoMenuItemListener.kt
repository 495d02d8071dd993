/*
 * Wraps a context-menu mailto value in a MailToLink and passes it to the view model's openCompose,
 * with false as the second argument.
 */
package app.webview2

import android.view.MenuItem
import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.WebViewActivity

class MailtoMenuItemListener(
    private val address: String,
    private val mailtoLink: String,
    private val activity: WebViewActivity
) : MenuItem.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // "mailto:" is prepended only when the link lacks it.
        val mailToLink = if (mailtoLink.startsWith("mailto:")) {
            MailToLink(mailto = mailtoLink)
        } else {
            MailToLink(mailto = "mailto:" + mailtoLink)
        }
        activity.viewModel.openCompose(mailToLink, false)
        return true
    }
}
