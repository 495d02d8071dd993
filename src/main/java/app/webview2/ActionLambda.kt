/*
 * Implements a one-argument callback that picks its action from selector, with receiver and
 * argument bound at construction and the call argument supplied later. Selector 0 records a
 * calendar attachment on the WebView activity's view model and queues a script that imports it.
 * Any other selector sends a URL and loading state to a view model's loading stream. Both paths
 * return Unit.
 */
package app.webview2

import app.attachments.FileInfo
import app.renvenor.RenveNorViewModel
import app.bridge.KeyedHandler
import app.di.ServiceLocator
import com.syredor.app.data.domain.models.Session
import com.syredor.app.domain.mailto.model.JsonAttachment
import com.syredor.app.ui.webview.WebViewActivity
import com.squareup.moshi.Moshi

class ActionLambda(val selector: Int, val receiver: Any?, val argument: Any?) : Function1<Any?, Any?> {
    override fun invoke(arg1: Any?): Any? {
        when (selector) {
            0 -> {
                val receiver = (receiver as WebViewActivity)
                val attachment = argument as JsonAttachment
                val session = arg1 as Session
                val viewModel = receiver.viewModel
                // The single attachment is put in a list so that the same list can be recorded
                // entry by entry and also serialized as one JSON array for the script.
                val files = listOf(attachment)
                for (file in files) {
                    viewModel.uploadedFiles[file.appFileId] = FileInfo(file.name, file.appFileId, file.type, file.size)
                }
                val moshi: Moshi = ServiceLocator.appComponent().moshiProvider().get()
                val outbox = moshi.adapter(List::class.java).toJson(files)
                viewModel.jsActionSubject.onNext(KeyedHandler("FM.doAction('importCalendarFiles', $outbox);", KeyedHandler.defaultCallback))
                return Unit
            }

            else -> {
                val receiver = (receiver as RenveNorViewModel)
                val loadingState = argument as String
                val url = arg1 as String
                // The pair is published as (url, loadingState), which is the reverse of the order
                // in which the two values are bound.
                receiver.loadingSubject.onNext(Pair(url, loadingState))
                return Unit
            }
        }
    }
}
