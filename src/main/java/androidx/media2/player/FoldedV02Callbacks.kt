/*
 * The rest of androidx.media2.player.v0_2, moved here unchanged: the kinds it also served for
 * Sentry (empty options, ids, its transport and app-info lookups through io.sentry.android.core.g0_2),
 * Firebase (the messaging token from a finished task, component and version registries), a
 * queued-item dispatcher and FrameMetricsAggregator. They implement library internals under
 * renamed names that exist nowhere (c1, t1_2, m3_2, io.sentry.util.c_2, tasks.*, versions.* ...);
 * nothing in the app calls them, so this file stays out of the build. v0_2 keeps the kinds the
 * settings screens use (list summaries, send logs, app info).
 */
package androidx.media2.player

import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.core.app.FrameMetricsAggregator

import checks.Checks
import components.InstanceFactory
import components.Key
import container.DependencyRegistry
import dispatch.ItemDispatcher
import io.sentry.d4_2
import io.sentry.g6_2
import io.sentry.m3_2
import io.sentry.t1_2
import io.sentry.w5_2
import prefs.PreferenceChangeHandler
import prefs.PreferenceClickHandler
import queue.QueuedItem
import tasks.TaskContinuation
import tasks.TaskExecutionException
import tasks.TaskState
import versions.VersionEntry
import versions.VersionPublisher
import versions.VersionRegistry

import java.io.IOException
import java.util.concurrent.CancellationException

class FoldedV02Callbacks(@JvmField val kind: Int) : c1, PreferenceChangeHandler, PreferenceClickHandler, TaskContinuation,
        ItemDispatcher, InstanceFactory, t1_2, io.sentry.util.c_2, m3_2, io.sentry.transport.f_2 {

    override fun a(event: g6_2) {}

    override fun c(): Any? {
        return when (kind) {
            14 -> w5_2.empty()
            16 -> d4_2()
            17 -> {
                // 8 random bytes with the version nibble set to 4, rendered into 16 chars
                val random = io.sentry.util.h_2.a()
                val bytes = ByteArray(8)
                random.b(bytes)
                // Keeps the low four bits of byte 6 and forces the high four to 0100, so 0xAB
                // becomes 0x4B.
                bytes[6] = ((bytes[6].toInt() and 0xf) or 0x40).toByte()
                var value = 0L
                for (i in 0 until 8) {
                    // Masking with 0xff stops sign extension. Without it a byte of -1 would set
                    // all upper bits. Byte 0 ends up most significant.
                    value = (value shl 8) or (bytes[i].toLong() and 0xffL)
                }
                val chars = CharArray(16)
                io.sentry.util.k.a(chars, value)
                String(chars)
            }
            else -> FrameMetricsAggregator()
        }
    }

    override fun dispatch(message: QueuedItem) {
        message.entry.owner.process(message.entry)
    }

    // getAppInfo's Sentry kinds; its other kinds are in v0_2.
    fun getAppInfo(context: Context): Any? {
        return when (kind) {
            23 -> io.sentry.android.core.g0_2.b(context)
            26 -> io.sentry.android.core.g0_2.a(context)
            else -> null
        }
    }

    @Throws(IOException::class)
    override fun awaitToken(task: TaskState): Any? {
        return when (kind) {
            4 -> 403
            5 -> -1
            else -> {
                val result: Any?
                synchronized(task.lock) {
                    // The task must already be complete; this never waits for it.
                    Checks.checkState("Task is not yet complete", task.complete)
                    if (task.canceled) {
                        throw CancellationException("Task is already canceled.")
                    }
                    // An IOException is rethrown as is, so callers can catch it by type. Any other
                    // failure is wrapped in TaskExecutionException.
                    if (task.exception is IOException) {
                        throw task.exception as IOException
                    }
                    val exception = task.exception
                    if (exception != null) {
                        throw TaskExecutionException(exception)
                    }
                    result = task.result
                }
                // A null result is treated the same as an unusable response.
                val bundle = result as Bundle? ?: throw IOException("SERVICE_NOT_AVAILABLE")
                // The token is taken from "registration_id", then from "unregistered". If neither
                // is set, the error text becomes the IOException message, and "RST" maps to
                // INSTANCE_ID_RESET.
                var token = bundle.getString("registration_id")
                if (token == null) {
                    token = bundle.getString("unregistered")
                    if (token == null) {
                        val error = bundle.getString("error")
                        if ("RST" == error) {
                            throw IOException("INSTANCE_ID_RESET")
                        }
                        if (error != null) {
                            throw IOException(error)
                        }
                        Log.w("FirebaseMessaging", "Unexpected response: $bundle", Throwable())
                        throw IOException("SERVICE_NOT_AVAILABLE")
                    }
                }
                token
            }
        }
    }

    override fun createComponent(factory: DependencyRegistry): Any? {
        val versions = factory.getSetByKey(Key.of(VersionEntry::class.java))
        // lazily created shared registry, double-checked under the class lock
        val registry = VersionRegistry.instance ?: synchronized(VersionRegistry::class.java) {
            VersionRegistry.instance ?: VersionRegistry().also {
                it.entries = HashSet()
                VersionRegistry.instance = it
            }
        }
        return VersionPublisher(versions, registry)
    }

    override fun h(): Any? {
        return null
    }
}
