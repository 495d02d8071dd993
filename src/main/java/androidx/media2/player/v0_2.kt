package androidx.media2.player

import android.app.ApplicationExitInfo
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager

import androidx.core.app.FrameMetricsAggregator
import androidx.preference.ListPreference
import androidx.preference.Preference

import checks.Checks
import components.InstanceFactory
import components.Key
import container.DependencyRegistry
import dispatch.ItemDispatcher
import io.sentry.Hint
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.d4_2
import io.sentry.g6_2
import io.sentry.m3_2
import io.sentry.t1_2
import io.sentry.w5_2
import io.sentry.protocol.SentryId
import logging.FileLogger
import app.network.LogLevel
import logging.LoggingConfig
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
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Each interface method chooses its behaviour by kind, and any kind not matched falls through to
 * that method's else branch.
 */
class v0_2(@JvmField val kind: Int) : c1, PreferenceChangeHandler, PreferenceClickHandler, TaskContinuation,
        ItemDispatcher, InstanceFactory, t1_2, io.sentry.util.c_2, m3_2, io.sentry.transport.f_2 {

    /** The first argument is ignored. */
    constructor(owner: Any?, kind: Int) : this(kind)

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

    override fun b(): Long {
        // Uptime does not count deep sleep and never goes backwards.
        return SystemClock.uptimeMillis()
    }

    fun getAppInfo(context: Context): Any? {
        return when (kind) {
            23 -> io.sentry.android.core.g0_2.b(context)
            25 -> try {
                val appInfo = context.applicationInfo
                val stringRes = appInfo.labelRes
                // A labelRes of 0 means there is no string resource. The plain label is used
                // first, then the package manager's label.
                if (stringRes == 0) {
                    if (appInfo.nonLocalizedLabel != null) {
                        appInfo.nonLocalizedLabel.toString()
                    } else {
                        context.packageManager.getApplicationLabel(appInfo).toString()
                    }
                } else {
                    context.getString(stringRes)
                }
            } catch (e: Throwable) {
                null
            }
            26 -> io.sentry.android.core.g0_2.a(context)
            24 -> try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: Throwable) {
                null
            }
            else -> try {
                context.packageManager.getApplicationInfo(
                    context.packageName, PackageManager.GET_META_DATA)
            } catch (e: Throwable) {
                null
            }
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

    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        val pref = preference as? ListPreference

        if (pref != null && pref.A() != null) {
            // Falls back to "" when there are no shared preferences. A newValue that is not a
            // String is replaced by the stored value.
            val t = pref.j?.getSharedPreferences()?.getString(pref.t, "") ?: ""
            val defaultValue = newValue as? String ?: t
            val idx: Int = pref.z(defaultValue)
            pref.v(pref.b0[idx])
        }

        // Returns true in every case, even for preferences that are not lists.
        return true
    }

    override fun captureLogFiles(it: Preference)
    {
        val logger = FileLogger
        val cloudLoggingEvent = LoggingConfig.cloudLoggingEvent
        // The writer is closed and cleared before the files are listed and attached.
        FileLogger.writer?.close()
        FileLogger.writer = null
        val files = FileLogger.logFiles()
        FileLogger.log(io.sentry.config.a_2.I(logger), files.joinToString { it.name }, null, LogLevel.INFO)
        val now = Date()
        val id = SentryId()
        val e = SentryEvent(id, now)
        val u = io.sentry.protocol.l()
        u.j = cloudLoggingEvent.userId()
        e.y = u
        val fileName = "logfile-${UUID.randomUUID()}"
        e.E = listOf(fileName).toMutableList()
        // Every file from logFiles is attached by its absolute path.
        val attachments = FileLogger.logFiles().map {
            io.sentry.a_2(it.absolutePath)
        }
        var hints = Hint()
        hints.b.addAll(attachments)
        val s = Sentry.captureEvent(e, hints)
        FileLogger.log(io.sentry.config.a_2.I(logger), "captured event: $s", null, LogLevel.INFO)
    }

    companion object {
        @JvmStatic
        fun asApplicationExitInfo(value: Any?): ApplicationExitInfo? {
            // A null value passes through. Any other type throws ClassCastException.
            return value as ApplicationExitInfo?
        }

        @JvmStatic
        fun setLayoutInDisplayCutoutMode(params: WindowManager.LayoutParams, layoutInDisplayCutoutMode: Int) {
            params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode
        }
    }
}
