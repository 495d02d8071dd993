package app.webview2

import app.attachments.SharedAttachment
import app.background.ResizeFileSheet
import app.background.SquishFilesLambda
import app.background.SquishStageLambda
import app.common.PreferenceReader
import bb.CoroutineBuilders
import app.keys.EndpointKeys
import app.preferences.MutablePreferences
import app.preferences.PreferenceKey
import app.session.SessionCache
import com.syredor.app.data.domain.models.Session
import com.syredor.app.domain.mailto.model.MailToLink
import com.syredor.app.ui.webview.WebViewActivity
import java.io.Serializable

/**
 * Mode 0 opens compose for a mailto link with shared attachments, and any other mode records a
 * session id in preferences.
 */
class MailToCallback(val singular: Any?, val otherArg: Any?, val type: Serializable?, val group: Any?, val mode: Int) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when(mode) {
            0 -> {
                val attachments = singular as List<SharedAttachment>
                val receiver = otherArg as WebViewActivity
                val links = type as HashMap<*, *>
                val files = group as MailToLink?
                val session = arg as Session
                if (attachments.isEmpty()) {
                    // With no attachments, compose starts at once and is passed null.
                    receiver.composeMailToLink(links, files, null)
                } else {
                    val callback = AttachmentsCallback(receiver, links, files)
                    val viewModel = receiver.viewModel
                    if (!viewModel.attachmentResizePolicy.needsResize(attachments)) {
                        // Attachments that need no resizing go straight to the callback, and the
                        // sheet is never shown.
                        callback.invoke(attachments)
                    } else {
                        val sheet = receiver.viewModel.resizeFileSheetViewModel
                        // Any earlier resize job is cancelled before files is replaced, so it
                        // stops working on the old list.
                        sheet.resizeJob?.cancel(null)
                        sheet.files = attachments
                        CoroutineBuilders.launch(sheet.scope, null, SquishFilesLambda(sheet, null, 0), 3)
                        CoroutineBuilders.launch(sheet.scope, null, SquishStageLambda(sheet, null), 3)
                        val resizeFileSheet = ResizeFileSheet()
                        // The callback is set on the view model once the sheet is added, and is
                        // otherwise stored as pendingState.
                        if (resizeFileSheet.isAdded) {
                            resizeFileSheet.viewModel.createNotificationChannelUseCase = callback
                        } else {
                            resizeFileSheet.pendingState = callback
                        }
                        resizeFileSheet.cancelable = true
                        resizeFileSheet.dialog?.setCancelable(true)
                        resizeFileSheet.show(receiver.fragmentManager(), "resize_sheet")
                    }
                }
                return Unit
            }

            else -> {
                val receiver = (singular as SessionCache)
                val sessionId = otherArg as String
                val keyName = type as String
                val key = group as PreferenceKey
                val store = arg as MutablePreferences
                val zero = 0L
                // If the id is already the last session, it is only moved when its entry sits
                // under a different key name, and the count stays the same.
                if ((PreferenceReader.getOrDefault(store, SessionCache.LAST_SESSION_KEY, "") as String) == sessionId) {
                    val existingKey = receiver.findEntryKey(store, sessionId)
                    if (existingKey != null && existingKey.name != keyName) {
                        // The remove and the re-add hold the receiver's lock together, so no other
                        // locked update sees the id missing from both sets.
                        synchronized(receiver) {
                            receiver.removeEntry(store, sessionId)
                            val set = HashSet(PreferenceReader.getOrDefault(store, key, HashSet<String>()) as Collection<*>)
                            set.add(sessionId)
                            store.putSet(key, set)
                        }
                    }
                } else {
                    val countKey = SessionCache.COUNT_KEY
                    var count = PreferenceReader.getOrDefault(store, countKey, zero) as Long
                    // Eviction runs only when the new entry would make 30. For example, a count of
                    // 29 is cut to 28 by the eviction, then the add writes 29.
                    if (count + 1L == 30L) {
                        synchronized(receiver) {
                            // The count is read again under the lock rather than reusing the value
                            // read outside it.
                            val currentCount = PreferenceReader.getOrDefault(store, countKey, zero) as Long
                            // Evict the smallest entry across all stored sets to stay under the limit
                            var oldestKeyName = ""
                            var oldestSet: Set<*> = HashSet<String>()
                            var oldest: String? = null
                            // Every Set value in the store is scanned, whatever its key.
                            for ((entryKey, value) in store.asMap()) {
                                if (value is Set<*>) {
                                    for (item in value as Set<String>) {
                                        // compareTo gives lexicographic order, and on a tie the
                                        // first item found is kept.
                                        if (oldest != null && oldest.compareTo(item) <= 0) {
                                            continue
                                        }
                                        oldestKeyName = (entryKey as PreferenceKey).name
                                        oldest = item
                                        oldestSet = value
                                    }
                                }
                            }
                            val remaining = HashSet(oldestSet)
                            remaining.remove(oldest)
                            val oldestKey = EndpointKeys.stringSetKey(oldestKeyName)
                            store.putSet(oldestKey, remaining)
                            count = currentCount - 1L
                            store.put(SessionCache.COUNT_KEY, count)
                        }
                    }
                    // The id is added to the key's set, the count is raised and the id becomes the
                    // last session.
                    val set = HashSet(PreferenceReader.getOrDefault(store, key, HashSet<String>()) as Collection<*>)
                    set.add(sessionId)
                    store.putSet(key, set)
                    store.put(SessionCache.COUNT_KEY, count + 1L)
                    store.put(SessionCache.LAST_SESSION_KEY, sessionId)
                }
                return null
            }
        }
    }
}
