/*
 * A multi-purpose callback object. The integer type given at construction picks what get and test
 * return. The other overrides run the passed task or action at once, do nothing, or format a
 * preference summary. get either wraps a new single-thread executor or builds a priority schedule
 * from a per-priority delay table, and that table must cover every EventPriority value. The
 * companion holds two shared, initially null instances and a helper that loads a whole file into
 * memory as email content.
 */
package app.ui.util

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.text.TextUtils
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import app.network.AppLogger
import app.storage.json.EmailContent
import clock.WallClock
import com.syredor.app.R
import events.EventSource
import executor.ExecutorWrapper
import priority.EventPriority
import results.ResultSource
import scheduling.PriorityDelayConfig
import scheduling.PrioritySchedule
import scheduling.ScheduleFlag
import scroll.ScrollListener
import summary.SummaryProvider
import supplier.TaskSupplier
import tasks.Task
import viewmodel.extras.TaskRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.Executors

/** [type] selects what [get] and [test] return. */
open class TaskDispatcher(@JvmField val type: Int) : TaskRunner, ScrollListener, SummaryProvider,
    io.sentry.hints.h_2, io.sentry.util.runtime.b_2, EventSource, TaskSupplier, ResultSource {

    companion object {

        /**
         * Process-wide slot that stays null until some caller assigns it, so readers must handle
         * null.
         */
        @JvmField
        var primary: TaskDispatcher? = null

        @JvmField
        var secondary: TaskDispatcher? = null

        @JvmStatic
        fun readEmailFile(filePath: String?): EmailContent? {
            // A null path returns null instead of throwing, so callers get the same result as for
            // an unreadable file.
            if (filePath == null) return null
            val file = File(filePath)
            return try {
                // use closes the buffered stream whether the copy succeeds or throws. The whole
                // file is held in memory, so a large file costs its full size.
                file.inputStream().buffered().use {
                    val outputStream = ByteArrayOutputStream()
                    it.copyTo(outputStream)
                    EmailContent(file, outputStream.toByteArray())
                }
            } catch (e: IOException) {
                // Only IOException, including a missing file, is caught and logged here; any other
                // exception propagates to the caller.
                AppLogger.logError("Converters", "Failed reading email content from disk.", e)
                null
            }
        }
    }

    override fun execute(task: Task) {
        // Runs synchronously on the caller's thread, with no queueing or thread switch.
        task.run()
    }

    override fun getSummary(preference: Preference): CharSequence? {
        // The cast throws ClassCastException for any other Preference type, so this provider only
        // works on an EditTextPreference.
        val editTextPreference = preference as EditTextPreference
        // isEmpty treats both null and empty text as unset, so either one shows the not_set
        // placeholder instead of a blank summary.
        if (TextUtils.isEmpty(editTextPreference.text)) {
            return editTextPreference.context.getString(R.string.not_set)
        }
        return editTextPreference.text
    }

    override fun c(action: io.sentry.util.runtime.a_2): Any? {
        return action.run()
    }

    @Throws(PackageManager.NameNotFoundException::class)
    fun getSignatures(packageManager: PackageManager, packageName: String): Array<Signature>? {
        @Suppress("DEPRECATION")
        return packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
    }

    fun matches(sequence: CharSequence?): Boolean {
        return false
    }

    override fun get(): Any? {
        when (type) {
            // Each call creates a new single-thread executor, so separate callers get separate
            // threads rather than a shared one.
            23 -> return ExecutorWrapper(Executors.newSingleThreadExecutor())
            else -> {
                val clock = WallClock()
                // Every EventPriority value needs an entry before the size check below. Adding a
                // priority without a config here makes get throw IllegalStateException.
                val configs = HashMap<EventPriority, PriorityDelayConfig>()
                val flags: Set<ScheduleFlag>? = Collections.emptySet()
                if (flags == null) {
                    throw NullPointerException("Null flags")
                }
                configs[EventPriority.DEFAULT] = PriorityDelayConfig(30000L, 86400000L, flags)
                if (flags == null) {
                    throw NullPointerException("Null flags")
                }
                configs[EventPriority.HIGHEST] = PriorityDelayConfig(1000L, 86400000L, flags)
                if (flags == null) {
                    throw NullPointerException("Null flags")
                }
                // Only VERY_LOW is limited to the device-idle flag; DEFAULT and HIGHEST share the
                // empty flag set.
                val idleFlags: Set<ScheduleFlag>? =
                    Collections.unmodifiableSet(HashSet(Arrays.asList(ScheduleFlag.DEVICE_IDLE)))
                if (idleFlags == null) {
                    throw NullPointerException("Null flags")
                }
                configs[EventPriority.VERY_LOW] = PriorityDelayConfig(86400000L, 86400000L, idleFlags)
                // Compares counts only: with three entries, any EventPriority enum holding more
                // than three values fails here.
                if (configs.keys.size < EventPriority.values().size) {
                    throw IllegalStateException("Not all priorities have been configured")
                }
                HashMap<Any?, Any?>()
                return PrioritySchedule(clock, configs)
            }
        }
    }

    override fun onScrollLimit(deviceId: Int, source: Int, axis: Int, isStart: Boolean) {}

    override fun onScrollProgress(deviceId: Int, source: Int, axis: Int, delta: Int) {}

    override fun test(o: Any?): Boolean {
        // Type 10 throws and type 11 rejects everything. Every other type accepts every input,
        // including null.
        when (type) {
            10 -> throw NullPointerException()
            11 -> return false
            else -> return true
        }
    }
}
