@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package bb

import com.syredor.app.ui.webview.WebViewActivity
import com.syredor.app.ui.webview.javascript.UploadFile
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A reference to one of the main screen's methods taking a page payload (WebViewActivity::uploadFile).
 */
class JsDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val id: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        (receiver as WebViewActivity).uploadFile(value as UploadFile)
        return Unit
    }
}
