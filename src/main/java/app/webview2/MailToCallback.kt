/*
 * Opens compose for a mailto link once a session is available. The attachments, activity, link
 * fields and parsed link come from the constructor, and the session comes from invoke. If the
 * squish check rejects the attachments, they go straight to AttachmentsCallback. Otherwise a
 * resize sheet first processes them and then passes the result to that same callback.
 */
package app.webview2

import app.attachments.SharedAttachment
import app.background.ResizeFileSheet
import app.background.SquishFilesLambda
import app.background.SquishStageLambda
import bb.CoroutineBuilders
import com.syredor.app.data.domain.models.Session
import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.WebViewActivity
import java.io.Serializable

/**
 * Mode 0 opens compose for a mailto link with shared attachments.
 */
class MailToCallback(val singular: Any?, val otherArg: Any?, val type: Serializable?, val group: Any?, val mode: Int) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when(mode) {
            0 -> {
                val attachments = singular as List<SharedAttachment>
                val receiver = otherArg as WebViewActivity
                @Suppress("UNCHECKED_CAST")
                val links = type as HashMap<String, Any>
                val files = group as MailToLink?
                val session = arg as Session
                // With no attachments, compose opens from the link alone and gets null for the
                // attachments.
                if (attachments.isEmpty()) {
                    receiver.composeMailToLink(links, files, null)
                } else {
                    val callback = AttachmentsCallback(receiver, links, files)
                    val viewModel = receiver.viewModel
                    if (!viewModel.canSquishFilesUseCase.test(attachments)) {
                        callback.invoke(attachments)
                    } else {
                        val sheet = receiver.viewModel.resizeFileSheetViewModel
                        sheet.squishJob?.j(null)
                        // The shared sheet view model is prepared for this list: its files are
                        // assigned and two coroutines are launched on its scope before the sheet
                        // is shown.
                        sheet.files = attachments
                        CoroutineBuilders.launch(sheet.scope, null, SquishFilesLambda(sheet), 3)
                        CoroutineBuilders.launch(sheet.scope, null, SquishStageLambda(sheet, 0), 3)
                        val resizeFileSheet = ResizeFileSheet()
                        // The callback reaches the sheet in either case: it is set on the sheet's
                        // view model once the sheet is added, or kept as pending state while it is
                        // not.
                        if (resizeFileSheet.isAdded) {
                            resizeFileSheet.viewModel.onFilesChanged = callback
                        } else {
                            resizeFileSheet.pendingState = callback
                        }
                        resizeFileSheet.isCancelable = true
                        resizeFileSheet.dialog?.setCancelable(true)
                        resizeFileSheet.show(receiver.supportFragmentManager, "resize_sheet")
                    }
                }
                return Unit
            }

            else -> throw IllegalArgumentException("mode $mode")
        }
    }
}
