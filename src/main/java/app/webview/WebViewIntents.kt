package app.webview

import android.content.Context
import android.content.Intent
import com.syredor.app.data.domain.notifications.MessageId
import com.syredor.jmap.models.core.UserId

/**
 * Intents for the web view screen (com.syredor.app.ui.webview.WebViewActivity). The screen is
 * named rather than referenced, so the notification code builds apart from the screen's class.
 */
object WebViewIntents {
    /**
     * An explicit intent for the web view screen; callers set the action and extras.
     */
    @JvmStatic
    fun newIntent(context: Context): Intent =
        Intent().setClassName(context, "com.syredor.app.ui.webview.WebViewActivity")

    @JvmStatic
    fun createLaunchIntent(context: Context): Intent = newIntent(context)

    /**
     * Opens the inbox of [userId] (the current account when null), dismissing the notification
     * of the encrypted message [messageId] when one is given.
     */
    @JvmStatic
    fun createIntent(context: Context, messageId: MessageId? = null, userId: UserId? = null): Intent =
        newIntent(context).apply {
            action = "com.syredor.core.mainActivity.INTENT_OPEN_INBOX"
            userId?.let { putExtra("com.syredor.core.mainActivity.EXTRA_USER_ID", it.rawValue) }
            messageId?.let { putExtra("com.syredor.core.mainActivity.EXTRA_ENCRYPTED_MESSAGE_ID", it.rawValue) }
        }
}
