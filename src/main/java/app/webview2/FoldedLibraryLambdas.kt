/*
 * Each method picks its work by the selector fixed at construction and casts the untyped receiver,
 * argument and call arguments to what that work needs. actionLambda has four branches, selectors 1
 * to 4, and throws for any other selector. mailToCallback ignores the selector. It keeps session
 * ids in a MutablePreferences store: sets of ids under preference keys, a running count under
 * SessionCache.COUNT_KEY and the last id under SessionCache.LAST_SESSION_KEY.
 */
package app.webview2

import app.common.PreferenceReader
import app.keys.EndpointKeys
import app.preferences.MutablePreferences
import app.preferences.PreferenceKey
import app.session.SessionCache
import app.sqlite.SqliteConnection
import app.storage.json.JsonResponse
import app.storage.json.JsonResponseDaoImpl
import kotlin.jvm.internal.Ref
import kotlin.sequences.`SequencesKt___SequencesKt$minus$1`
import okhttp3.internal.cache.DiskLruCache
import java.io.IOException

/**
 * Branches that ActionLambda and MailToCallback carried for library code folded into them (Kotlin
 * sequences, Room's insert, OkHttp's disk cache, a DataStore session cache). Nothing in the app
 * builds them with these selectors; they are kept here, out of the build.
 */
class FoldedLibraryLambdas(val selector: Int, val receiver: Any?, val argument: Any?) {
    /**
     * Each branch takes receiver and argument from the constructor and arg1 from the call, so a
     * value of the wrong type for the selector fails with ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun actionLambda(arg1: Any?): Any? {
        when (selector) {
            1 -> {
                return `SequencesKt___SequencesKt$minus$1`.a(receiver as Ref.BooleanRef, argument, arg1)
            }

            2 -> {
                val receiver = (receiver as JsonResponseDaoImpl)
                val response = argument as JsonResponse
                val connection = arg1 as SqliteConnection
                val insertAdapter = receiver.__insertAdapterOfJSONResponse
                // The prepared statement and response go to the insert adapter before step
                // executes the statement, and use closes it even when either throws; with OR ABORT
                // a constraint conflict fails the insert rather than replacing the row.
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
                // The id is written as the last session first, then removeEntry gets the same
                // store and id; this branch returns null, not Unit.
                store.put(SessionCache.LAST_SESSION_KEY, sessionId)
                receiver.removeEntry(store, sessionId)
                return null
            }

            else -> throw IllegalArgumentException("selector $selector")
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun mailToCallback(singular: Any?, otherArg: Any?, type: Any?, group: Any?, arg: Any?): Any? {
        when (selector) {
            else -> {
                val receiver = (singular as SessionCache)
                val sessionId = otherArg as String
                val keyName = type as String
                val key = group as PreferenceKey
                val store = arg as MutablePreferences
                val zero = 0L
                // An id equal to the stored last session is only moved, never counted again: when
                // it sits under a key whose name differs from keyName, it is removed and added to
                // key's set.
                if ((PreferenceReader.getOrDefault(store, SessionCache.LAST_SESSION_KEY, "") as String) == sessionId) {
                    val existingKey = receiver.findEntryKey(store, sessionId)
                    if (existingKey != null && existingKey.name != keyName) {
                        // Locking the SessionCache keeps this remove-then-add from interleaving
                        // with the eviction block, which locks the same object.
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
                    // Eviction runs only when one more would make exactly 30: a stored count of 29
                    // triggers it, 28 does not; the count is reread under the lock before being
                    // lowered.
                    if (count + 1L == 30L) {
                        synchronized(receiver) {
                            val currentCount = PreferenceReader.getOrDefault(store, countKey, zero) as Long
                            // Evict the smallest entry across all stored sets to stay under the limit
                            var oldestKeyName = ""
                            var oldestSet: Set<*> = HashSet<String>()
                            var oldest: String? = null
                            // The loop keeps the lexicographically smallest id over every
                            // set-valued entry, with its set and key name; with compareTo <= 0,
                            // ties keep the first id found.
                            for ((entryKey, value) in store.asMap()) {
                                if (value is Set<*>) {
                                    for (item in value as Set<String>) {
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
                            // The trimmed set is written under a key rebuilt from the saved name,
                            // and count is reassigned so the add below starts from the lowered
                            // value.
                            val oldestKey = EndpointKeys.stringSetKey(oldestKeyName)
                            store.putSet(oldestKey, remaining)
                            count = currentCount - 1L
                            store.put(SessionCache.COUNT_KEY, count)
                        }
                    }
                    // The id is added to the key's set, the count is raised when the id is new to
                    // that set and the id becomes the last session.
                    val set = HashSet(PreferenceReader.getOrDefault(store, key, HashSet<String>()) as Collection<*>)
                    val added = set.add(sessionId)
                    store.putSet(key, set)
                    // For example, a count of 5 with an id new to the set stores 6, while an id
                    // already in the set keeps 5.
                    store.put(SessionCache.COUNT_KEY, if (added) count + 1L else count)
                    store.put(SessionCache.LAST_SESSION_KEY, sessionId)
                }
                return null
            }
        }
    }
}
