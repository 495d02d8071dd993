/*
 * Maps share-Intent extras to a MailToLink, and takes the HTML text as the body before the plain
 * text.
 */
package mailto

import android.content.Intent
import com.syredor.app.domain.mailto.model.MailToLink

/** Builds the compose request from the extras of a share Intent (as collected by WebViewActivity). */
class CreateMailToLinkUseCase {
    fun create(params: Map<String, Any>): MailToLink {
        val html = params[Intent.EXTRA_HTML_TEXT] as? String
        return MailToLink(
            body = html ?: params[Intent.EXTRA_TEXT] as? String,
            subject = params[Intent.EXTRA_SUBJECT] as? String,
            to = addresses(params[Intent.EXTRA_EMAIL]),
            cc = addresses(params[Intent.EXTRA_CC]),
            bcc = addresses(params[Intent.EXTRA_BCC]),
            bodyIsHtml = html != null,
        )
    }

    /**
     * Keeps only the String entries of a list and joins them with commas, e.g. ["a", 5, "b"] gives
     * "a,b". A value that is no list, or a list with no strings, gives null.
     */
    private fun addresses(value: Any?): String? =
        (value as? List<*>)?.filterIsInstance<String>()?.takeIf { it.isNotEmpty() }?.joinToString(",")
}
