/*
 * The rest of androidx.media2.player.h_2, moved here unchanged: the single-method interfaces it
 * also served for Firebase datatransport's event store (its SQL over event_metadata and events),
 * upload scheduling and request deduplication, Firebase components and platform version entries,
 * and Sentry's baggage, span and scope callbacks (io.sentry.e6_2, l3_2, n3_2, q3_2, t1_2, w5_2,
 * z1_2, x0_2 ...). These are library internals under renamed names that exist nowhere (callbacks.*,
 * components.*, eventstore.*, tasks.*, support.* ...); nothing in the app calls them, so this file
 * stays out of the build. h_2 keeps the kinds the app uses (the logging preference's summary and
 * the upload progress to the page).
 */
package androidx.media2.player

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Trace

import callbacks.Callback
import com.syredor.jmap.api.ProgressRequestBody
import com.google.firebase.FirebaseCommonRegistrar
import components.ComponentEntry
import components.InstanceFactory
import events.EventPriority
import eventstore.DatabaseFunction
import eventstore.EventStore
import eventstore.MetadataEntry
import eventstore.StoredEvent
import platform.VersionEntry
import reporting.DropReason
import scheduling.Uploader
import serialization.NumberDeserializer
import session.SessionHandle
import shared.ValueHolder
import support.InstanceContainer
import support.IntentHandler
import support.RequestDeduplicator
import support.ScopeTask
import sync.GuardedBlock
import tasks.CompletionListener
import tasks.TaskContinuation
import tasks.TaskHandle
import transport.DeliveryContext

import io.sentry.android.core.ActivityLifecycleIntegration
import io.sentry.e6_2
import io.sentry.l3_2
import io.sentry.n3_2
import io.sentry.q3_2
import io.sentry.t1_2
import io.sentry.w5_2
import io.sentry.z1_2

/**
 * c selects the branch inside the methods that serve several kinds (e, execute, g, j), while k and
 * j are the two captured values that each method casts to the types it needs. Methods with a
 * single body ignore c.
 */
class FoldedH2Callbacks(
    @JvmField val c: Int,
    @JvmField val k: Any?, @JvmField val j: Any?
) :
    t_2, c1, Callback, CompletionListener, TaskContinuation, ProgressRequestBody.ProgressListener, InstanceFactory,
    t1_2, n3_2, q3_2, l3_2, GuardedBlock, DatabaseFunction {

    override fun D(task: TaskHandle) {
        (k as IntentHandler)
            .handle(j as Intent)
    }

    /**
     * Fills one batch of up to config.loadBatchSize events. It loads the context's own priority
     * first, tops up from the other priorities, then attaches each event's metadata rows. The
     * returned list keeps the order in which events were loaded.
     */
    override fun apply(o: Any?): Any? {
        val store = k as EventStore
        val context = j as DeliveryContext
        val database = o as SQLiteDatabase
        val config = store.config
        val events = store.loadEvents(database, context, config.loadBatchSize)
        // Priorities are tried in declaration order, and the context's own priority is skipped
        // because its events were loaded above.
        for (priority in EventPriority.values()) {
            if (priority != context.priority) {
                // For example, with loadBatchSize 200 and 150 events already loaded, the next
                // priority may add at most 50. Once the batch is full, remaining is 0 and the loop
                // stops.
                val remaining = config.loadBatchSize - events.size
                if (remaining <= 0) {
                    break
                }
                // The extra query's context copies the name and extras from the original and
                // replaces only the priority.
                val builder = DeliveryContext.builder()
                builder.setName(context.name)
                if (priority == null) {
                    throw NullPointerException("Null priority")
                }
                builder.value = priority
                builder.extras = context.extras
                events.addAll(store.loadEvents(database, builder.build(), remaining))
            }
        }
        val metadataByEvent: MutableMap<Long, MutableSet<MetadataEntry>> = HashMap()
        // Inlines the ids as "event_id IN (4,7,9)", with a comma only between ids, so the query
        // below needs no selection arguments.
        val selection = StringBuilder("event_id IN (")
        for (i in 0 until events.size) {
            selection.append(events[i].id)
            if (i < events.size - 1) {
                selection.append(',')
            }
        }
        selection.append(')')
        // Columns are read by position below: 0 is event_id, 1 is name and 2 is value.
        val cursor = database.query(
            "event_metadata", arrayOf("event_id", "name", "value"), selection.toString(), null, null, null, null
        )
        // The finally block closes the cursor even when reading a row throws.
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                var entries = metadataByEvent[eventId]
                // The set for an id is created the first time that id appears in the cursor.
                if (entries == null) {
                    entries = HashSet()
                    metadataByEvent[eventId] = entries
                }
                entries.add(MetadataEntry(cursor.getString(1), cursor.getString(2)))
            }
        } finally {
            cursor.close()
        }
        // A list iterator lets each enriched event replace its entry in place, so the batch order
        // is kept.
        val iterator = events.listIterator()
        while (iterator.hasNext()) {
            val stored = iterator.next()
            val eventId = stored.id
            // Events with no metadata rows stay as they were loaded.
            if (!metadataByEvent.containsKey(eventId)) {
                continue
            }
            val eventBuilder = stored.event.toBuilder()
            for (entry in metadataByEvent[eventId]!!) {
                eventBuilder.addMetadata(entry.name, entry.value)
            }
            val eventContext = stored.context
            val event = eventBuilder.build()
            // The rebuilt StoredEvent keeps the same id and context and carries only the event
            // with metadata added.
            iterator.set(StoredEvent(eventId, eventContext, event))
        }
        return events
    }

    /**
     * Entries are written only while baggage.e is set, and the flag is cleared at the end. A
     * second call on the same baggage therefore writes nothing.
     */
    override fun b(holder: ValueHolder) {
        val scopes = k as io.sentry.x0_2
        val options = j as w5_2
        val baggage = holder.value as io.sentry.c_2
        if (baggage.e) {
            val propagation = scopes.u()
            val replayId = scopes.t()
            baggage.b("sentry-trace_id", (propagation.id as io.sentry.protocol.t_2).toString())
            baggage.b("sentry-public_key", options.retrieveParsedDsn().b)
            baggage.b("sentry-release", options.getRelease())
            baggage.b("sentry-environment", options.getEnvironment())
            // sentry-replay_id is added only when the scope's replay id differs from
            // io.sentry.protocol.t_2.j.
            if (io.sentry.protocol.t_2.j != replayId) {
                baggage.b("sentry-replay_id", replayId.toString())
            }
            // sentry-transaction and sentry-sampled are written with null values, and c is cleared
            // in between while e is still set.
            baggage.b("sentry-transaction", null)
            if (baggage.e) {
                baggage.c = null
            }
            baggage.b("sentry-sampled", null)
            baggage.e = false
        }
    }

    /**
     * Wraps the channel and the captured items in an h_2 of kind 1 and hands it to the channel's
     * a.u0.
     */
    override fun c(channel: z0_2) {
        val owner = k as v_2
        val items = j as ArrayList<*>
        channel.a.u0(h_2(1, channel, items))
    }

    /**
     * Passes the handle's session, together with the captured items, to that session's callback K.
     */
    override fun d(handle: SessionHandle) {
        val owner = k as z0_2
        val items = j as ArrayList<*>
        val session = handle.session
        session.callback.K(session, items)
    }

    /**
     * In every kind, scope.o() runs only when the given span is the very same object (an identity
     * check, not equals) as the captured one. Kind 9 compares against a transaction, kind 10
     * against a span, and other kinds against the listener's e.
     */
    override fun e(span: io.sentry.i1_2) {
        when (c) {
            9 -> {
                val transaction = k as e6_2
                val scope = j as io.sentry.x0_2
                if (span === transaction) {
                    scope.o()
                }
            }

            10 -> {
                val expected = k as io.sentry.i1_2
                val scope = j as io.sentry.x0_2
                if (span === expected) {
                    scope.o()
                }
            }

            else -> {
                val listener = k as io.sentry.android.core.internal.gestures.g_2
                val scope = j as io.sentry.x0_2
                if (span === listener.e) {
                    scope.o()
                }
            }
        }
    }

    /**
     * Kind 17 deletes the captured events by id. Every other kind records each map entry's count
     * as dropped for its log source. Both return null.
     */
    override fun execute(): Any? {
        when (c) {
            17 -> {
                val uploader = k as Uploader
                val eventsToDelete = j as Iterable<*>
                val store = uploader.eventStore as EventStore
                // An empty iterable compiles no statement, so nothing runs when there is no id to
                // delete.
                if (eventsToDelete.iterator().hasNext()) {
                    val sql = "DELETE FROM events WHERE _id in " + EventStore.inClause(eventsToDelete)
                    store.database().compileStatement(sql).execute()
                }
                return null
            }

            else -> {
                val uploader = k as Uploader
                for (entry in (j as HashMap<*, *>).entries) {
                    val reportStore = uploader.reportStore
                    // The map's Int count is widened to the Long that recordDropped takes.
                    val count = (entry.value as Int).toLong()
                    val logSource = entry.key as String
                    (reportStore as EventStore).recordDropped(count, DropReason.INVALID_PAYLOD, logSource)
                }
                return null
            }
        }
    }

    /**
     * Removes the key from pending under the deduplicator's own lock, then returns the task
     * unchanged, so the continuation passes on the same task.
     */
    override fun f(task: TaskHandle): Any? {
        val deduplicator = k as RequestDeduplicator
        val key = j as String
        synchronized(deduplicator) {
            deduplicator.pending.remove(key)
            return task
        }
    }

    /**
     * Kind 6 builds a VersionEntry that pairs the library name with a value read from the context,
     * chosen by extractor.c: 8 is the target SDK, 9 the min SDK, 10 the device type, and any other
     * kind the installer package. Other kinds of this method create the entry's component inside a
     * trace section.
     */
    override fun g(container: InstanceContainer): Any? {
        when (c) {
            6 -> {
                val libraryName = k as String
                val extractor = j as io.sentry.android.core.q0_2
                val context = container.get(Context::class.java) as Context
                val value: String
                when (extractor.c) {
                    8 -> {
                        val applicationInfo = context.applicationInfo
                        // A missing applicationInfo yields an empty string instead of a version.
                        value = if (applicationInfo != null) applicationInfo.targetSdkVersion.toString() else ""
                    }

                    9 -> {
                        val applicationInfo = context.applicationInfo
                        value = if (applicationInfo != null) applicationInfo.minSdkVersion.toString() else ""
                    }

                    10 -> {
                        // The first matching feature wins. A device that reports both television
                        // and watch features gets "tv", and one with none of them gets "".
                        value = if (context.packageManager.hasSystemFeature("android.hardware.type.television")) {
                            "tv"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.watch")) {
                            "watch"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.automotive")) {
                            "auto"
                        } else if (context.packageManager.hasSystemFeature("android.hardware.type.embedded")) {
                            "embedded"
                        } else {
                            ""
                        }
                    }

                    else -> {
                        // A null installer name, for example on a sideloaded install, yields "".
                        // Otherwise the name is passed through FirebaseCommonRegistrar.a.
                        val installerPackageName = context.packageManager
                            .getInstallerPackageName(context.packageName)
                        value = if (installerPackageName != null) {
                            FirebaseCommonRegistrar.a(installerPackageName)
                        } else {
                            ""
                        }
                    }
                }
                return VersionEntry(libraryName, value)
            }

            else -> {
                val sectionName = k as String
                val entry = j as ComponentEntry
                // The finally block ends the trace section even when the factory throws, so every
                // beginSection is paired with an endSection.
                try {
                    Trace.beginSection(sectionName)
                    return entry.factory.g(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Tries v0 on the reader's j, then u0 if that throws, then w0 if that throws too. An exception
     * from w0 propagates to the caller.
     */
    override fun h(): Any? {
        val deserializer = k as NumberDeserializer
        val reader = j as z1_2
        return try {
            (reader.j as io.sentry.vendor.gson.stream.a_2).v0()
        } catch (e1: Exception) {
            try {
                (reader.j as io.sentry.vendor.gson.stream.a_2).u0()
            } catch (e2: Exception) {
                (reader.j as io.sentry.vendor.gson.stream.a_2).w0()
            }
        }
    }

    /**
     * Kind 11 hands scope.J an f_2 built from the integration, scope and span. Other kinds hand it
     * a ScopeTask of kind 3 built from the listener, scope and span.
     */
    override fun j(scope: io.sentry.x0_2) {
        when (c) {
            11 -> {
                val integration = k as ActivityLifecycleIntegration
                val span = j as io.sentry.i1_2
                scope.J(io.sentry.android.core.f_2(integration, scope, span))
            }

            else -> {
                val listener = k as io.sentry.android.core.internal.gestures.g_2
                val span = j as io.sentry.i1_2
                scope.J(ScopeTask(listener, scope, span, 3))
            }
        }
    }
}
