/*
 * Dispatches a two-argument call on group. Groups 0 to 4 fill a context menu for a URL on the
 * WebView activity, and the other groups run a function in a transaction on an account repository
 * with a coroutine continuation. The class extends FunctionReferenceImpl and SuspendFunction, so
 * it can stand where a function reference or a suspend function is expected, and it passes arity,
 * owner, name and signature to the base. Menu entries send their clicks to LinkMenuItemListener
 * with a small action code, or to MailtoMenuItemListener.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.webview2

import android.view.ContextMenu
import app.database.AccountRepository
import app.room.CoroutineUtils
import com.syredor.app.R
import com.syredor.app.ui.webview.WebViewActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendFunction
import kotlin.jvm.internal.FunctionReferenceImpl

class ContextMenuBuilder(arity: Int,
                         receiver: Any?,
                         owner: Class<*>,
                         name: String,
                         signature: String,
                         flags: Int, val group: Int) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function2<Any?, Any?, Any?>, SuspendFunction {
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        when(group) {
            // Groups 0 and 4 share one path, in which the activity builds the whole menu for the
            // URL itself.
            0, 4 -> {
                val receiver = (receiver as WebViewActivity)
                val menu = arg1 as ContextMenu
                val url = arg2 as String
                receiver.createMapLinkMenu(menu, url)
                return Unit
            }
            1 -> {
                val receiver = (receiver as WebViewActivity)
                val menu = arg1 as ContextMenu
                val url = arg2 as String
                menu.setHeaderView(receiver.createHeaderView(url))
                menu.add(R.string.menu_open_link)
                    .setOnMenuItemClickListener(LinkMenuItemListener(receiver, url, 0))
                menu.add(R.string.menu_copy_link_address)
                    .setOnMenuItemClickListener(LinkMenuItemListener(receiver, url, 3))
                return Unit
            }
            2 -> {
                val receiver = (receiver as WebViewActivity)
                val menu = arg1 as ContextMenu
                val url = arg2 as String
                // For "mailto:someone@host", the header and the copy entry use "someone@host",
                // while the email entry gets the full URL as well. A URL without the prefix is
                // used unchanged.
                val address = url.removePrefix("mailto:")
                menu.setHeaderView(receiver.createHeaderView(address))
                menu.add(R.string.menu_email).setOnMenuItemClickListener(MailtoMenuItemListener(address, url, receiver))
                menu.add(R.string.menu_copy_email_address)
                    .setOnMenuItemClickListener(LinkMenuItemListener(receiver, address, 1))
                return Unit
            }
            3 -> {
                val receiver = (receiver as WebViewActivity)
                val menu = arg1 as ContextMenu
                val url = arg2 as String
                menu.setHeaderView(receiver.createHeaderView(url))
                // Phone links get three entries, each given the same URL and its own action code:
                // 4, 5 or 6.
                menu.add(R.string.menu_call).setOnMenuItemClickListener(LinkMenuItemListener(receiver, url, 4))
                menu.add(R.string.menu_message).setOnMenuItemClickListener(LinkMenuItemListener(receiver, url, 5))
                menu.add(R.string.menu_copy_phone_number)
                    .setOnMenuItemClickListener(LinkMenuItemListener(receiver, url, 6))
                return Unit
            }
            5 -> {
                val receiver = (receiver as AccountRepository)
                val function = arg1 as Function1<Any?, Any?>
                val continuation = arg2 as Continuation<Any?>
                // The result of runInTransaction is returned as it is, not replaced by Unit, so
                // the suspend caller receives it directly.
                return CoroutineUtils.runInTransaction(receiver, function, continuation)
            }
            else -> {
                val receiver = (receiver as AccountRepository)
                val function = arg1 as Function1<Any?, Any?>
                val continuation = arg2 as Continuation<Any?>
                return CoroutineUtils.runInTransaction(receiver, function, continuation)
            }
        }
    }
}
