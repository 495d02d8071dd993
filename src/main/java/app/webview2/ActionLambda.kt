package app.webview2

import app.attachments.FileInfo
import app.renvenor.RenveNorViewModel
import app.bridge.KeyedHandler
import app.di.ServiceLocator
import app.preferences.MutablePreferences
import app.session.SessionCache
import app.sqlite.SqliteConnection
import app.storage.json.JsonResponse
import app.storage.json.JsonResponseDaoImpl
import com.syredor.app.data.domain.models.Session
import com.syredor.app.domain.mailto.model.JsonAttachment
import com.syredor.app.ui.webview.WebViewActivity
import com.squareup.moshi.Moshi
import kotlin.jvm.internal.Ref
import kotlin.sequences.`SequencesKt___SequencesKt$minus$1`
import okhttp3.internal.cache.DiskLruCache
import java.io.IOException

/**
 * Dispatches on selector, and each branch casts receiver, argument and arg1 to its own types, so a
 * selector paired with the wrong objects fails with ClassCastException.
 */
class ActionLambda(val selector: Int, val receiver: Any?, val argument: Any?) : Function1<Any?, Any?> {
    override fun invoke(arg1: Any?): Any? {
        when (selector) {
            0 -> {
                val receiver = (receiver as WebViewActivity)
                val attachment = argument as JsonAttachment
                val session = arg1 as Session
                val viewModel = receiver.viewModel
                // The single attachment is wrapped in a list so the script receives a JSON array,
                // the same shape as a multi-file import.
                val files = listOf(attachment)
                for (file in files) {
                    // Files are keyed by id, so a repeated id replaces the earlier FileInfo.
                    viewModel.uploadedFiles[file.id] = FileInfo(file.name, file.id, file.type, file.size)
                }
                val moshi: Moshi = ServiceLocator.appComponent().moshiProvider().get()
                val outbox = moshi.adapter(List::class.java).toJson(files)
                // The JSON text is spliced directly into the script as the second argument of
                // FM.doAction.
                viewModel.jsActionSubject.onNext(KeyedHandler("FM.doAction('importCalendarFiles', $outbox);", KeyedHandler.defaultCallback))
                return Unit
            }

            1 -> {
                return `SequencesKt___SequencesKt$minus$1`.a(receiver as Ref.BooleanRef, argument, arg1)
            }

            2 -> {
                val receiver = (receiver as JsonResponseDaoImpl)
                val response = argument as JsonResponse
                val connection = arg1 as SqliteConnection
                val insertAdapter = receiver.__insertAdapterOfJSONResponse
                // With INSERT OR ABORT, a constraint conflict fails the statement, and use closes
                // the statement even when binding or step throws.
                connection.prepare("INSERT OR ABORT INTO `JSONResponse` (`requestId`,`userId`,`request`,`email`,`dateCreated`) VALUES (?,?,?,?,?)").use { statement ->
                    insertAdapter.h(statement, response)
                    statement.step()
                }
                return Unit
            }

            3 -> {
                return DiskLruCache.Editor.a(receiver as DiskLruCache, argument as DiskLruCache.Editor, arg1 as IOException)
            }

            4 -> {
                val receiver = (receiver as SessionCache)
                val sessionId = argument as String
                val store = arg1 as MutablePreferences
                // The id becomes the last session before its entry is removed.
                store.put(SessionCache.LAST_SESSION_KEY, sessionId)
                receiver.removeEntry(store, sessionId)
                return null
            }

            else -> {
                val receiver = (receiver as RenveNorViewModel)
                val loadingState = argument as String
                val url = arg1 as String
                // The pair is (url, loadingState), the reverse of the argument order.
                receiver.loadingSubject.onNext(Pair(url, loadingState))
                return Unit
            }
        }
    }
}
